/* Stand-in for the host platform (kd.bos API): a plain in-memory replacement, not the platform. */
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name, String displayName, String alias) {
        super(name, displayName, alias);
    }
}
