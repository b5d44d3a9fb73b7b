/*
 * Fills blank fields of a bill from a default-value configuration record, and saves the bill when
 * at least one field changed.
 */
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 默认值配置工具
 */
public class PdsDefaultConfigUtil {

    /**
     * 按默认值配置给单据赋默认值。The config is a record of the entity that the bill's
     * defaultvalueconfig field names; each row of its entryentity gives a field key and a default
     * value. Only empty fields of the bill get a default, and the bill is saved when one did.
     */
    public static void hasSetDefaultValue(DynamicObject billObj, long configId) {
        // The bill's type must declare defaultvalueconfig as a reference property; its base entity
        // id names the entity in which configId is looked up.
        BasedataProp configProp = (BasedataProp) billObj.getDynamicObjectType().getProperty("defaultvalueconfig");
        // configId is the key of the configuration record; an id with no stored record returns
        // before anything changes.
        DynamicObject configObj = BusinessDataServiceHelper.loadSingle(configId, configProp.getBaseEntityId());
        if (null == configObj) {
            return;
        }
        boolean changed = false;
        for (DynamicObject row : configObj.getDynamicObjectCollection("entryentity")) {
            String fieldKey = row.getString("fieldkey");
            // Rows with a blank key, or a key the bill's type does not declare, are skipped, so a
            // configuration can list fields that this bill lacks.
            if (StringUtils.isBlank(fieldKey) || billObj.getDynamicObjectType().getProperty(fieldKey) == null) {
                continue;
            }
            Object value = billObj.get(fieldKey);
            // Only null, or text that is empty or whitespace, counts as empty; a value that is not
            // text is kept. The default is written as the text that getString gives.
            if (value == null || value instanceof String && StringUtils.isBlank((String) value)) {
                billObj.set(fieldKey, row.getString("defaultvalue"));
                changed = true;
            }
        }
        // The bill is saved only when a field got a default, so a bill whose fields are all filled
        // is not written again.
        if (changed) {
            PdsCommonUtils.saveDynamicObjects(billObj);
        }
    }
}
