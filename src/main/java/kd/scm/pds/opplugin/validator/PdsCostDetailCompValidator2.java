/*
 * Checks a two-level cost detail composition (pds_costdetailcomp2). It requires entries, using the
 * first row's description, and when origin is "2" it requires a non-zero price on every sub-entry
 * row. The sub-entry field checked is subprice when taxtype is "2" and subtaxprice otherwise. The
 * name shown in messages comes from the metadata of the corresponding entryentity field. Each
 * zero-price sub-row adds a message with its parent position and its position inside that parent.
 * The combined text is set once at the end.
 */
package kd.scm.pds.opplugin.validator;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.util.PdsCostDetailUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class PdsCostDetailCompValidator2 implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        DynamicObjectCollection parentRowObjs = billObj.getDynamicObjectCollection("entryentity");
        // As in the single-level validator, only the first parent row's description decides
        // whether the table counts as empty.
        if (parentRowObjs.size() == 0 || StringUtils.isBlank(parentRowObjs.get(0).getString("description"))) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("成本明细分录不允许为空，请输入数据。", "PdsCostDetailCompValidator2_0",
                    "scm-pds-opplugin"));
            return;
        }
        if (!"2".equals(billObj.getString("origin"))) {
            return;
        }
        int index = 0;
        StringBuilder message = new StringBuilder();
        // The metadata map is always read for pds_costdetailcomp2, whatever the bill's own entity
        // name is.
        Map<String, String> propertiesMap = PdsMetadataUtil.getProMap("pds_costdetailcomp2");
        String fieldName = propertiesMap.get("entryentity."
                + ("2".equals(billObj.getString("taxtype")) ? "price" : "taxprice"));
        for (int parentRow = 0; parentRow < parentRowObjs.size(); parentRow++) {
            DynamicObject parentRowObj = parentRowObjs.get(parentRow);
            DynamicObjectCollection subRowObjs = parentRowObj.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subRowObj : subRowObjs) {
                if (subRowObj.getBigDecimal("2".equals(billObj.getString("taxtype")) ? "subprice" : "subtaxprice").compareTo(BigDecimal.ZERO) == 0) {
                    // Messages carry both coordinates. For example, if parent 1's first sub-row
                    // has a zero price, the message is built from (1, 0, fieldName).
                    message.append(PdsCostDetailUtils.buildMessage(parentRow, index, fieldName.substring(fieldName.indexOf(".") + 1)));
                }
                index++;
            }
            // index resets per parent, so it counts sub-rows within the current parent only.
            index = 0;
        }
        if (StringUtils.isNotBlank(message.toString())) {
            context.setSucced(false);
            context.setMessage(message.toString());
        }
    }
}
