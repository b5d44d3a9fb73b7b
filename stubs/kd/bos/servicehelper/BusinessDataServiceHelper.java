/* Stand-in for the host platform (kd.bos API): a plain in-memory replacement, not the platform. */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;

/** Loads whole stored records (the field list is not applied) as copies. */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = InMemoryStore.find(entityName, filters);
        DynamicObject[] copies = new DynamicObject[rows.size()];
        for (int i = 0; i < copies.length; i++) {
            copies[i] = (DynamicObject) OrmUtils.clone(rows.get(i), true, false);
        }
        return copies;
    }

    /** null when no record has that key. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject obj = InMemoryStore.get(entityName, pk);
        return obj == null ? null : (DynamicObject) OrmUtils.clone(obj, true, false);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }
}
