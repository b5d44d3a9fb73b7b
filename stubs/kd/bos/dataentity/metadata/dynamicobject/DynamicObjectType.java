/* Stand-in for the host platform (kd.bos API): a plain in-memory replacement, not the platform. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

/** A record type: a name, a caption and the properties it declares. */
public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final String displayName;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this(name, name);
    }

    public DynamicObjectType(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /** null when the type does not declare the property. */
    public DynamicProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    public void addProperty(DynamicProperty... props) {
        for (DynamicProperty prop : props) {
            properties.put(prop.getName(), prop);
        }
    }
}
