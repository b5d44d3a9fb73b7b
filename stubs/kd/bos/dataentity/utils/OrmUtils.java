/* Stand-in for the host platform (kd.bos API): a plain in-memory replacement, not the platform. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrmUtils {

    /**
     * A deep copy of a record and its rows. References are copied with their keys; the record's
     * and its rows' own keys are cleared when asked.
     */
    public static Object clone(Object dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject source = (DynamicObject) dataEntity;
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (java.util.Map.Entry<String, Object> entry : source.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = clone(value, onlyDbProperty, false);
            }
            copy.getValues().put(entry.getKey(), value);
        }
        if (clearPrimaryKeyValue) {
            copy.getValues().remove("id");
        }
        return copy;
    }
}
