/* Stand-in for the host platform (kd.bos API): a plain in-memory replacement, not the platform. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * A record: values by property name. Declared references take a primary key and hold the record
 * it names; a property the type does not declare is kept as given.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** A dotted name such as bizobject.number reads through references. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        return null;
    }

    /** A reference set by its key (or through its name_id field) holds the stored record. */
    public void set(String name, Object value) {
        DynamicProperty prop = type.getProperty(name);
        if (prop == null && name.endsWith("_id")) {
            DynamicProperty refProp = type.getProperty(name.substring(0, name.length() - 3));
            if (refProp instanceof BasedataProp) {
                prop = refProp;
                name = refProp.getName();
            }
        }
        if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            String refEntity = ((BasedataProp) prop).getBaseEntityId();
            DynamicObject ref = BusinessDataServiceHelper.loadSingle(value, refEntity);
            if (ref == null) {
                ref = new DynamicObject(new DynamicObjectType(refEntity));
                ref.set("id", value);
            }
            value = ref;
        }
        values.put(name, value);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? 0L : NumberUtils.toLong(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** An entry (or multi-reference) that holds no rows yet reads as an empty collection. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null && name.indexOf('.') < 0) {
            DynamicProperty prop = type.getProperty(name);
            DynamicObjectType rowType = prop instanceof EntryProp ? ((EntryProp) prop).getItemType()
                    : new DynamicObjectType(name);
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
            values.put(name, rows);
            return rows;
        }
        return value == null ? new DynamicObjectCollection(new DynamicObjectType(name)) : (DynamicObjectCollection) value;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
