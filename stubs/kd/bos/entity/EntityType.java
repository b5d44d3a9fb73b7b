/* Stand-in for the host platform (kd.bos API): a plain in-memory replacement, not the platform. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** An entity of a form: the bill itself or one of its entries, with its physical table name. */
public class EntityType extends DynamicObjectType {

    private final String alias;

    public EntityType(String name, String displayName, String alias) {
        super(name, displayName);
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public IDataEntityProperty findProperty(String propertyName) {
        return getProperty(propertyName);
    }
}
