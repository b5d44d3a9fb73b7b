/*
 * Lists the component business-object numbers that a bill's template entries point to, in row
 * order.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 构件模板工具
 */
public class TemplateUtil {

    /**
     * 单据模板分录中的构件业务对象标识。Both template entries are read, where the bill has them.
     */
    public static List<String> getCompKeyListByTplEntry(DynamicObject billObj) {
        List<String> compKeyList = new ArrayList<>(16);
        for (String entryKey : new String[]{"tmp_template", "tplentry"}) {
            // A bill type that declares neither entry gives an empty list. Rows of tmp_template
            // come before rows of tplentry, and repeated numbers are kept.
            if (billObj.getDynamicObjectType().getProperty(entryKey) == null) {
                continue;
            }
            for (DynamicObject row : billObj.getDynamicObjectCollection(entryKey)) {
                // Reads the number of the record that tmp_bizobject references; rows with no
                // reference or a blank number add nothing.
                String compKey = row.getString("tmp_bizobject.number");
                if (StringUtils.isNotBlank(compKey)) {
                    compKeyList.add(compKey);
                }
            }
        }
        return compKeyList;
    }
}
