/*
 * Blocks submission of a bill unless at least one row of its supplierentry has issend ticked, and
 * otherwise reports a fixed localized message.
 */
package kd.scm.pds.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class PdsMessageSendSupValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<String>(8);

        // issend is the only field read.
        propertys.add("supplierentry.issend");
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData validatorData) {

        DynamicObject billObj = validatorData.getBillObj();

        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("supplierentry");

        // The size check covers an empty entry explicitly. noneMatch on an empty stream is also
        // true, so either branch fails a bill with no supplier rows.
        if (rows.size() == 0 || rows.stream().noneMatch(e -> e.getBoolean("issend"))) {
            String message = ResManager.loadKDString("请至少选择一家供应商勾选发送(代理投标默认不发送)，否则无法提交。如果本流程不需要此校验控制，可将此数据校验插件(SYS113-通知供应商-发送供应商数量校验)的“排除的寻源流程”中添加本流程。", "PdsMessageSendSupValidator_1",
                "scm-pds-opplugin");
            this.getUnSuccedResult(validatorData, message);
        }
    }
}
