/*
 * After save or submit, applies the default value configuration selected on each bill through
 * PdsDefaultConfigUtil.hasSetDefaultValue. Bills whose type has no defaultvalueconfig property, or
 * that have no configuration selected, are skipped. projectf7 and pentitykey are loaded along with
 * it but are not read here.
 */
package kd.scm.pds.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.pds.common.util.PdsDefaultConfigUtil;

/**
 * @description 保存、提交后按单据所选的默认值配置处理默认值
 */
public class PdsHasSetDefaultValueSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("defaultvalueconfig");
        e.getFieldKeys().add("projectf7");
        e.getFieldKeys().add("pentitykey");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        // Any other operation key passes through untouched, even when this plugin is bound to that
        // operation.
        if ("save".equals(args.getOperationKey()) || "submit".equals(args.getOperationKey())) {
            DynamicObject[] billObjs = args.getDataEntities();
            for (DynamicObject billObj : billObjs) {
                // The property lookup comes first, so getDynamicObject is only called on bill
                // types that declare the defaultvalueconfig field.
                DynamicProperty property = billObj.getDynamicObjectType().getProperty("defaultvalueconfig");
                if (null != property) {
                    DynamicObject defaultConfigObj = billObj.getDynamicObject("defaultvalueconfig");
                    if (null != defaultConfigObj) {
                        // Only the configuration's id is passed, together with the whole bill, to
                        // the utility.
                        PdsDefaultConfigUtil.hasSetDefaultValue(billObj, defaultConfigObj.getLong("id"));
                    }
                }
            }
        }
    }
}
