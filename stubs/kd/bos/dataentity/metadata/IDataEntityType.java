/* Stand-in for the host platform (kd.bos API): a plain in-memory replacement, not the platform. */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();

    String getDisplayName();
}
