/*
 * Gives a record's primary key as a long by delegating to PdsCommonUtils, so a null record or a
 * key that is not numeric gives 0.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * @Description: 供应链公共工具
 */
public class SrmCommonUtil {

    public static long getPkValue(DynamicObject obj) {
        return PdsCommonUtils.getPkValue(obj);
    }
}
