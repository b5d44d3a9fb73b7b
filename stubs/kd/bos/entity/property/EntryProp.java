/* Stand-in for the host platform (kd.bos API): a plain in-memory replacement, not the platform. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

/** An entry: rows of its own type. */
public class EntryProp extends DynamicProperty {

    private final EntryType itemType;

    public EntryProp(EntryType itemType) {
        super(itemType.getName(), itemType.getDisplayName());
        this.itemType = itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }
}
