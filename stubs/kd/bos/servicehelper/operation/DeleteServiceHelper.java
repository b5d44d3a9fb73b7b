/* Stand-in for the host platform (kd.bos API): a plain in-memory replacement, not the platform. */
package kd.bos.servicehelper.operation;

import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;

/** Removes the matching records at once, without running an operation; gives the count. */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return InMemoryStore.delete(entityName, filters);
    }

    /**
     * batchSize is ignored here; the platform deletes in batches.
     */
    public static int delete(String entityName, QFilter[] filters, int batchSize) {
        return delete(entityName, filters);
    }
}
