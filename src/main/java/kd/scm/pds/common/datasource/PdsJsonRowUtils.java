/*
 * Reads configuration rows stored as JSON text. parseJsonRows turns an array into a list of
 * key-value maps, and mapStr and isRowVisible read single values from one such map. Because mapStr
 * treats a null row and a missing key alike, callers can parse once and then query each row
 * without null checks.
 */
package kd.scm.pds.common.datasource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 数据源配置中 JSON 行（字段映射、主单匹配、附件映射）的读取工具
 */
public class PdsJsonRowUtils {

    /**
     * One mapper is shared by every call and is never reconfigured after creation.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The objects of a JSON array, in order. Blank text gives no rows; elements that are not
     * objects are skipped.
     */
    public static List<Map<String, Object>> parseJsonRows(String json) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Null, empty and whitespace-only text all give an empty, modifiable list without parsing.
        if (StringUtils.isBlank(json)) {
            return rows;
        }
        List<Object> items;
        try {
            // Reading into a list of plain objects lets an array that mixes objects with numbers
            // or strings still parse. JSON whose top level is not an array fails here.
            items = MAPPER.readValue(json, new TypeReference<List<Object>>() { });
        } catch (IOException e) {
            // A parse failure becomes an unchecked IllegalArgumentException whose localized
            // message contains the whole input text, with the parse error kept as its cause.
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("JSON 行格式错误：%1$s",
                    "PdsJsonRowUtils_0", "scm-pds-common"), json), e);
        }
        for (Object item : items) {
            // Only JSON objects become rows: for [{"a":1}, 2, null] the result has one row.
            if (item instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> row = (Map<String, Object>) item;
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * A value as text; "" when it is missing.
     */
    public static String mapStr(Map<String, Object> row, String key) {
        Object value = row == null ? null : row.get(key);
        // Any non-null value is turned into text with toString, so a number 0 gives "0" and a
        // boolean false gives "false".
        return value == null ? "" : value.toString();
    }

    /**
     * A row is visible unless its isvisible flag is off (false or 0).
     */
    public static boolean isRowVisible(Map<String, Object> row) {
        String visible = mapStr(row, "isvisible");
        // A missing flag gives "", which counts as visible. "FALSE" matches regardless of case,
        // but "0" must match exactly, so " 0" stays visible.
        return !"false".equalsIgnoreCase(visible) && !"0".equals(visible);
    }
}
