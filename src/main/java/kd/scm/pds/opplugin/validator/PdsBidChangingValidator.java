/*
 * Blocks an operation while the bill's project has a bid-change bill still in progress. The
 * validator loads the controlled change types from the pds_validatorconfig record whose id is the
 * plugin id. It then looks for an src_bidchange bill of the same project whose template is one of
 * those types and whose status is saved or submitted. If such a bill exists, the check fails and
 * names that change's template. With no controlled types configured, nothing is checked.
 */
package kd.scm.pds.opplugin.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class PdsBidChangingValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        // Only controlchgtype is loaded, because that is the only field read from the
        // configuration.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(context.getPluginId()),
                "pds_validatorconfig", "controlchgtype");
        Set<Long> chgTypeIds = MultiBasedataUtils.getBasedataIdSet(obj, "controlchgtype");
        if (null == chgTypeIds || chgTypeIds.isEmpty()) {
            return;
        }

        // The project is derived from the bill object. Its primary key is the value filtered on
        // below.
        long projectId = PdsCommonUtils.getPkValue(ExtFilterUtils.getProjectObjFromBillObj(context.getBillObj()));
        QFilter qfilters = new QFilter("project", "=", projectId);

        qfilters.and("template", "in", chgTypeIds);
        // Only saved or submitted changes count as "in progress". Bills in any other status do not
        // block the operation.
        qfilters.and("billstatus", "in",
                PdsCommonUtils.buildSet(new String[]{BillStatusEnum.SAVE.getVal(), BillStatusEnum.SUBMIT.getVal()}));

        // queryOne yields a single match. If several changes are open, the message names only one
        // template.
        DynamicObject chgObj = QueryServiceHelper.queryOne("src_bidchange", "template.name", qfilters.toArray());
        if (null != chgObj) {
            context.setSucced(false);
            context.setMessage(String
                    .format(ResManager.loadKDString("当前项目正在进行：%1$s，不允许操作。", "PdsBidChangingValidator_0", "scm-pds-opplugin"),
                            chgObj.getString("template.name")));
        }
    }
}
