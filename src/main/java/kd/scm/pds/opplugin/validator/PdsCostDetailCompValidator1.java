/*
 * Requires a cost detail composition to have entry rows. When origin is "2", it also requires a
 * non-zero price on each checked row. Emptiness is judged by whether the first row's description
 * is blank. The checked field is price when taxtype is "2" and taxprice otherwise, and its display
 * name comes from the entity's metadata map. Every zero-price row adds a message. The collected
 * text is set once at the end, so all offending rows are reported together.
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

public class PdsCostDetailCompValidator1 implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        // Only the first row's description is tested. A table with a blank first row fails even if
        // later rows are filled in.
        if (rows.size() == 0 || StringUtils.isBlank(rows.get(0).getString("description"))) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("成本明细分录不允许为空，请输入数据。", "PdsCostDetailCompValidator1_0",
                    "scm-pds-opplugin"));
            return;
        }

        // Price checks apply only when origin is "2". Any other origin passes once entries exist.
        if (!"2".equals(billObj.getString("origin"))) {
            return;
        }
        int index = 0;
        StringBuilder message = new StringBuilder();
        String entityName = billObj.getDataEntityType().getName();
        Map<String, String> propertiesMap = PdsMetadataUtil.getProMap(entityName);
        // taxtype "2" checks price; any other value checks taxprice. The metadata name keeps its
        // "entryentity." prefix, which is stripped below.
        String fieldName = propertiesMap.get("entryentity."
                + ("2".equals(billObj.getString("taxtype")) ? "price" : "taxprice"));
        for (DynamicObject row : rows) {
            // In pds_costdetailcomp3, rows with a non-zero childcount are skipped. index still
            // advances, so it stays the row's position in entryentity. For example, with rows
            // [parent, zero-price], the second row is reported at index 1.
            if (entityName.equals("pds_costdetailcomp3") && row.getLong("childcount") != 0L) {
                index++;
            } else {
                // compareTo is used rather than equals, so a zero with any scale, such as 0.00,
                // also fails.
                if (row.getBigDecimal("2".equals(billObj.getString("taxtype")) ? "price" : "taxprice").compareTo(BigDecimal.ZERO) == 0) {
                    // -1 is passed as the parent position because these rows are top-level
                    // entries.
                    message.append(PdsCostDetailUtils.buildMessage(-1, index, fieldName.substring(fieldName.indexOf(".") + 1)));
                }
                index++;
            }
        }
        if (StringUtils.isNotBlank(message.toString())) {
            context.setSucced(false);
            context.setMessage(message.toString());
        }
    }
}
