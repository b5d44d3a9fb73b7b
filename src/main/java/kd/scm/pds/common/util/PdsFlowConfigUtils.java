/*
 * Reads a sourcing flow configuration: whether any of the given parameters is switched on in its
 * parameter entry, and whether a business object appears as a key node or as a sub node under one.
 */
package kd.scm.pds.common.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description: 寻源流程配置工具
 */
public class PdsFlowConfigUtils {

    /**
     * A row of the flow's parameter entry names one of these parameters and its value is on.
     */
    public static boolean isAutoNotifyParam(DynamicObject flowObj, Set<String> paramNumbers) {
        for (DynamicObject row : flowObj.getDynamicObjectCollection("entryentity_para")) {
            String paramValue = row.getString("paramvalue");
            // A parameter counts as on only for "1" or "true" in any case; "0", "yes" or empty
            // leave it off. The first row that names a listed parameter and is on ends the scan.
            if (paramNumbers.contains(row.getString("parameter.number"))
                    && ("1".equals(paramValue) || "true".equalsIgnoreCase(paramValue))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A key node row with this business object, or one of its sub rows with it.
     */
    public static boolean existsSpecificNode(DynamicObject flowObj, String bizObject, String entryKey,
                                             String subEntryKey) {
        for (DynamicObject row : flowObj.getDynamicObjectCollection(entryKey)) {
            // Each key row is checked before its sub rows, and the first hit on either level
            // returns. For example, with entrynode and subentrynode, an object held only in a sub
            // row is still found.
            if (bizObject.equals(row.getString("bizobject"))) {
                return true;
            }
            for (DynamicObject subRow : row.getDynamicObjectCollection(subEntryKey)) {
                if (bizObject.equals(subRow.getString("subbizobject"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
