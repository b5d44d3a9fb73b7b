/*
 * Keeps validator and automation records for each business object in step with conformity schemes
 * after the operation's transaction. For every scheme, createDataValidator clones each of two
 * fixed pds_validatorconfig records, and createConformExtplugin clones one fixed pds_extplugin
 * record. Each clone is made only when no matching record exists yet. On delete, both methods
 * instead remove the non-preset records. They skip removal when existsOtherScheme finds another
 * scheme of the same entity with the same business object, and for validators also the same
 * operation.
 */
package kd.scm.pds.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * @description 符合性方案保存事务
 */
public class PdsConformSchmeSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("bizobject");
        e.getFieldKeys().add("operation");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] billObjs = args.getDataEntities();
        String opKey = args.getOperationKey();
        for (DynamicObject billObj : billObjs) {
            // 校验卡控
            createDataValidator(billObj, opKey, 2279042241722880000L, "kd.scm.pds.common.conform.PdsConformControlValidator");
            createDataValidator(billObj, opKey, 2426999700562505728L, "kd.scm.pds.common.conform.PdsConformControlValidatorWarning");
            // 自动化处理
            createConformExtplugin(billObj, opKey);
        }
    }


    /**
     * 创建数据校验规则
     *
     * @param billObj
     * @param opKey
     * @param srcbillId
     * @param pluginName
     */
    private void createDataValidator(DynamicObject billObj, String opKey, long srcbillId, String pluginName) {

        String bizObject = billObj.getString("bizobject.number");
        String operation = billObj.getString("operation");

        // A validator config is shared by the schemes of one business object number and operation,
        // one per plugin class.
        QFilter qfilter = new QFilter("bizobject", "=", bizObject);
        qfilter.and("operation", "=", operation);
        qfilter.and("pluginname", "=", pluginName);
        // 符合性方案删除时同时删除数据校验，同业务对象、业务操作仍有其他方案时保留
        if ("delete".equals(opKey)) {
            QFilter schemeFilter = new QFilter("bizobject.number", "=", bizObject).and("operation", "=", operation);
            // Another scheme with the same business object number and operation still relies on
            // this validator, so it is kept.
            if (existsOtherScheme(billObj, schemeFilter)) {
                return;
            }
            // The issyspreset value "0" limits deletion to records not flagged as system preset,
            // which is how the clones below are saved.
            qfilter.and("issyspreset", "=", "0");
            DeleteServiceHelper.delete("pds_validatorconfig", qfilter.toArray(), 100);
            return;
        }

        // When a config for this business object, operation and plugin already exists, nothing is
        // cloned, so saving a scheme again adds no duplicate.
        if (!QueryServiceHelper.exists("pds_validatorconfig", qfilter.toArray())) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(srcbillId, "pds_validatorconfig");
            // The source record is cloned and its business object, number, preset flag and
            // operation are replaced. The number comes from the pds_validatorconfig code rule
            // applied to the new object.
            DynamicObject newObj = (DynamicObject) OrmUtils.clone(obj, true, true);
            newObj.set("bizobject_id", bizObject);
            String number = CodeRuleServiceHelper.getNumber("pds_validatorconfig", newObj, null);
            newObj.set("number", number);
            newObj.set("issyspreset", "0");
            newObj.set("operation", operation);
            PdsCommonUtils.saveDynamicObjects(newObj);
        }
    }

    /**
     * 创建符合性解析自动化
     *
     * @param billObj
     * @param opKey
     */
    private void createConformExtplugin(DynamicObject billObj, String opKey) {

        String bizObject = billObj.getString("bizobject.number");
        // The automation record is keyed by its number alone. A business object numbered abc gives
        // abc_conformcheck, which all schemes of that object share whatever their operation.
        String number = bizObject + "_conformcheck";

        QFilter qfilter = new QFilter("number", "=", number);
        qfilter.and("pluginname", "=", "kd.scm.pds.common.conform.PdsConformControlCheckOp");
        // 符合性方案删除时同时删除自动化信息，同业务对象仍有其他方案时保留
        if ("delete".equals(opKey)) {
            // Only the business object is compared here, unlike the validator check, which also
            // requires the same operation.
            if (existsOtherScheme(billObj, new QFilter("bizobject.number", "=", bizObject))) {
                return;
            }
            qfilter.and("issyspreset", "=", "0");
            DeleteServiceHelper.delete("pds_extplugin", qfilter.toArray());
            return;
        }

        if (!QueryServiceHelper.exists("pds_extplugin", qfilter.toArray())) {
            // Apart from number and preset flag, the new record keeps every value of the fixed
            // source record.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(2279698323101212672L, "pds_extplugin");
            DynamicObject newObj = (DynamicObject) OrmUtils.clone(obj, true, true);
            newObj.set("number", number);
            newObj.set("issyspreset", "0");
            PdsCommonUtils.saveDynamicObjects(newObj);
        }
    }

    /**
     * 除本方案外是否还有满足条件的符合性方案
     */
    private boolean existsOtherScheme(DynamicObject billObj, QFilter schemeFilter) {
        // The caller's filter is extended in place to exclude the current scheme by primary key.
        // Each caller passes a newly built filter, so the change does not leak between calls. The
        // query runs against the scheme's own entity.
        schemeFilter.and("id", "!=", billObj.getPkValue());
        return QueryServiceHelper.exists(billObj.getDataEntityType().getName(), schemeFilter.toArray());
    }
}
