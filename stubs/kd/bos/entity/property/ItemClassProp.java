/* Stand-in for the host platform (kd.bos API): a plain in-memory replacement, not the platform. */
package kd.bos.entity.property;

/** A reference whose entity is chosen by another field. */
public class ItemClassProp extends BasedataProp {

    public ItemClassProp(String name, String displayName, String baseEntityId) {
        super(name, displayName, baseEntityId);
    }
}
