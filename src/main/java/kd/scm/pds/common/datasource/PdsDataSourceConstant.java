/*
 * Holds fixed lookup tables for data-source configuration; here one map gives, per field key, the
 * property shown instead of name.
 */
package kd.scm.pds.common.datasource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * @Description: 数据源配置常量
 */
public class PdsDataSourceConstant {

    /**
     * 展示属性覆盖表：字段标识 -> 代替 name 展示的属性。The referenced records of these fields
     * carry no name, so the mapping shows the listed property instead.
     */
    public static final Map<String, String> DISPLAY_PROP_OVERRIDES;

    static {
        Map<String, String> overrides = new HashMap<>(8);
        overrides.put("project", "billno");
        // Wrapped as unmodifiable because the map is shared through a public static field; a put
        // on it throws UnsupportedOperationException.
        DISPLAY_PROP_OVERRIDES = Collections.unmodifiableMap(overrides);
    }
}
