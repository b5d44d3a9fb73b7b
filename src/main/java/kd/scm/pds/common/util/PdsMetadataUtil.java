/*
 * Builds a lookup from entry field keys to display names for an entity, using its registered
 * metadata.
 */
package kd.scm.pds.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;

/**
 * @Description: 元数据工具
 */
public class PdsMetadataUtil {

    /**
     * 分录字段标识到显示名称：entryKey.fieldKey -> 分录名称.字段名称, for example
     * entryentity.price -> 成本明细.单价.
     */
    public static Map<String, String> getProMap(String entityName) {
        Map<String, String> proMap = new HashMap<>(16);
        // Fails if the entity has no registered type, because the call result is used without a
        // null check.
        for (EntityType entity : EntityMetadataCache.getDataEntityType(entityName).getAllEntities().values()) {
            // Entities that are not entry types are skipped, so header fields get no entry in the
            // map.
            if (!(entity instanceof EntryType)) {
                continue;
            }
            for (DynamicProperty prop : entity.getProperties()) {
                // Keys combine the entry name with the field name; an entry whose display name is
                // missing still contributes, with whatever getDisplayName returns.
                proMap.put(entity.getName() + "." + prop.getName(),
                        entity.getDisplayName() + "." + prop.getDisplayName());
            }
        }
        return proMap;
    }
}
