/*
 * Collects the ids of the records referenced by a multi-select reference field, as a set of longs.
 */
package kd.scm.pds.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description: 多选基础资料工具
 */
public class MultiBasedataUtils {

    /**
     * The ids a multi-reference field holds: each of its rows names one record in fbasedataid.
     * A null object, or a field it lacks, gives an empty set.
     */
    public static Set<Long> getBasedataIdSet(DynamicObject obj, String field) {
        Set<Long> ids = new HashSet<>(8);
        if (obj == null) {
            return ids;
        }
        for (DynamicObject row : obj.getDynamicObjectCollection(field)) {
            // Rows whose fbasedataid is empty add nothing.
            DynamicObject basedata = row.getDynamicObject("fbasedataid");
            if (basedata != null) {
                // Keys that are not numeric come out as 0 through getPkValue, and repeated ids
                // collapse into one entry in the set.
                ids.add(PdsCommonUtils.getPkValue(basedata));
            }
        }
        return ids;
    }
}
