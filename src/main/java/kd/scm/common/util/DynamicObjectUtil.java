/*
 * Indexes the rows of an entry collection by the text of one of their fields, for lookups by that
 * value.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * @Description: 数据对象工具
 */
public class DynamicObjectUtil {

    /**
     * Rows by the text of one field; a later row with the same value replaces an earlier one.
     */
    public static Map<String, DynamicObject> colsToMap(DynamicObjectCollection rows, String field) {
        // Sized to the row count. With three rows whose codes are X, Y, X, the map has two keys,
        // and X points to the third row.
        Map<String, DynamicObject> map = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            map.put(row.getString(field), row);
        }
        return map;
    }
}
