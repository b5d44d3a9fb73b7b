/* Stand-in for the host platform (kd.bos API): a plain in-memory replacement, not the platform. */
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The records of every entity, by primary key, held in memory. A table starts with the preset
 * records that the application ships in pds-preset-data.json, as a deployment's preset data
 * would. Callers get copies; the stored records change only through save and delete.
 */
public final class InMemoryStore {

    private static final String PRESET_RESOURCE = "/pds-preset-data.json";
    private static final Map<String, Map<String, DynamicObject>> TABLES = new HashMap<>();
    private static final Map<String, Long> NUMBERS = new HashMap<>();
    private static Map<String, List<Map<String, Object>>> presets;
    private static long lastId = 1000000L;

    private InMemoryStore() {
    }

    /** Drops every record and running number; the next use of a table loads its presets again. */
    public static synchronized void reset() {
        TABLES.clear();
        NUMBERS.clear();
    }

    public static synchronized List<DynamicObject> find(String entityName, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : table(entityName).values()) {
            boolean match = true;
            for (QFilter filter : filters) {
                match = match && (filter == null || filter.test(obj));
            }
            if (match) {
                rows.add(obj);
            }
        }
        return rows;
    }

    public static synchronized DynamicObject get(String entityName, Object pk) {
        return table(entityName).get(String.valueOf(pk));
    }

    /** Stores a copy; a record or row without a key gets a new one first. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDataEntityType().getName()).put(String.valueOf(obj.getPkValue()), (DynamicObject) OrmUtils.clone(obj, true, false));
    }

    public static synchronized int delete(String entityName, QFilter[] filters) {
        List<DynamicObject> rows = find(entityName, filters);
        for (DynamicObject row : rows) {
            table(entityName).remove(String.valueOf(row.getPkValue()));
        }
        return rows.size();
    }

    public static synchronized long nextNumber(String entityName) {
        long number = NUMBERS.getOrDefault(entityName, 0L) + 1;
        NUMBERS.put(entityName, number);
        return number;
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || "0".equals(pk.toString())) {
            obj.set("id", ++lastId);
        }
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    private static Map<String, DynamicObject> table(String entityName) {
        Map<String, DynamicObject> table = TABLES.get(entityName);
        if (table == null) {
            table = new LinkedHashMap<>();
            TABLES.put(entityName, table);
            for (Map<String, Object> values : presets().getOrDefault(entityName, Collections.emptyList())) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityName);
                for (Map.Entry<String, Object> value : values.entrySet()) {
                    obj.set(value.getKey(), value.getValue());
                }
                table.put(String.valueOf(obj.getPkValue()), obj);
            }
        }
        return table;
    }

    private static Map<String, List<Map<String, Object>>> presets() {
        if (presets == null) {
            try (InputStream in = InMemoryStore.class.getResourceAsStream(PRESET_RESOURCE)) {
                presets = in == null ? Collections.emptyMap()
                        : new ObjectMapper().readValue(in, new TypeReference<Map<String, List<Map<String, Object>>>>() { });
            } catch (IOException e) {
                throw new IllegalStateException("preset data unreadable: " + PRESET_RESOURCE, e);
            }
        }
        return presets;
    }
}
