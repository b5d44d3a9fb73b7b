/* Stand-in for the host platform (kd.bos API): a plain in-memory replacement, not the platform. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/** The main entity of a form; its entries hang on its entry properties. */
public class MainEntityType extends EntityType {

    public MainEntityType(String name, String displayName) {
        // The table name is always t_ plus the entity name here, whereas on the platform it comes
        // from the entity's design.
        super(name, displayName, "t_" + name);
    }

    /** The main entity and every entry under it, nested ones too, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collect(this, entities);
        return entities;
    }

    private static void collect(EntityType type, Map<String, EntityType> entities) {
        entities.put(type.getName(), type);
        for (DynamicProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                collect(((EntryProp) prop).getItemType(), entities);
            }
        }
    }
}
