/* Stand-in for the host platform (kd.bos API): a plain in-memory replacement, not the platform. */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

/** The entities a deployment declares; the host's part registers them. */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    /**
     * Knows only entities registered through register, whereas the platform reads entity metadata
     * from deployed forms.
     */
    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            throw new IllegalArgumentException("entity not found: " + entityName);
        }
        return type;
    }
}
