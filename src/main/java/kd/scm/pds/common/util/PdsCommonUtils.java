/*
 * Small helpers shared by the sourcing code: turning keys into longs, building strings and sets,
 * comparing collections, and saving, reloading or running operations on bills through the platform
 * service helpers. getPkValue builds on object2Long, and getPreviousObjs uses getPkValue to decide
 * which bills can be loaded from storage.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * @Description: 寻源公共工具
 */
public class PdsCommonUtils {

    /**
     * A number, or numeric text such as "101", gives its long value. Anything else gives 0.
     */
    public static long object2Long(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        // NumberUtils.toLong gives 0 for text that is not a whole number or does not fit in a
        // long. So " 101 " gives 101, "1.5" and "abc" give 0, and a Double 1.9 takes the Number
        // path and gives 1.
        return obj == null ? 0L : NumberUtils.toLong(obj.toString().trim());
    }

    /**
     * 单据主键，没有单据或主键时为0
     */
    public static long getPkValue(DynamicObject obj) {
        // The key goes through object2Long, so a text key "42" also gives 42.
        return obj == null ? 0L : object2Long(obj.getPkValue());
    }

    /**
     * Joins the parts in order. A null part appends the text "null", and no parts at all give "".
     */
    public static String buildString(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Repeated values collapse into one, e.g. {a, b, a} gives {a, b}; iteration order is that of a
     * HashSet.
     */
    public static <T> Set<T> buildSet(T[] values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * Both collections hold the same elements; a null collection counts as empty.
     */
    public static boolean isEqualCollection(Collection<?> a, Collection<?> b) {
        // Both sides become sets, so order and repeat counts are ignored: [1, 1, 2] equals [2, 1],
        // and null equals an empty list.
        Set<Object> left = a == null ? new HashSet<>() : new HashSet<Object>(a);
        Set<Object> right = b == null ? new HashSet<>() : new HashSet<Object>(b);
        return left.equals(right);
    }

    public static void saveDynamicObjects(DynamicObject... objs) {
        SaveServiceHelper.save(objs);
    }

    /**
     * 单据保存前的原数据；新单据没有原数据
     */
    public static DynamicObject[] getPreviousObjs(DynamicObject[] objs) {
        // The result can be shorter than the input and is then no longer aligned with it by
        // position, because bills without a key, and keys with no stored record, are left out.
        List<DynamicObject> rows = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            long pk = getPkValue(obj);
            // A key of 0, meaning no key or a key that is not numeric, skips the load.
            DynamicObject row = pk == 0L ? null
                    : BusinessDataServiceHelper.loadSingle(pk, obj.getDataEntityType().getName());
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /**
     * 对单据执行平台操作
     */
    public static OperationResult doOperation(DynamicObject billObj, String opKey) {
        // Runs the operation under the bill's own entity name for just this bill, and returns the
        // platform result unchecked.
        return OperationServiceHelper.executeOperate(opKey, billObj.getDataEntityType().getName(),
                new DynamicObject[]{billObj});
    }
}
