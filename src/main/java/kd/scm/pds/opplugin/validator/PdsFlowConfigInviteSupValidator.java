/*
 * Rejects a flow configuration that contains an invite-supplier node when its source class is one
 * of three listed numbers. validate scans the key rows and their sub rows for the business object
 * src_invitesupplier and stops at the first hit. It then compares the flow's source-class number
 * and, on a match, reports one message through getUnSuccedResult.
 */
package kd.scm.pds.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class PdsFlowConfigInviteSupValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<>(8);
        propertys.add("number");
        propertys.add("sourceclass");
        propertys.add("entrynode.biznode");
        propertys.add("entrynode.bizobject");
        propertys.add("subentrynode.subbiznode");
        propertys.add("subentrynode.subbizobject");
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData validatorData) {
        DynamicObject flowObj = validatorData.getBillObj();
        DynamicObjectCollection rows = flowObj.getDynamicObjectCollection("entrynode");
        boolean hasInviteSupNode = false;
        // The label lets the inner sub-row loop leave both loops at once after a match. The plain
        // break in the key-row check already ends this outer loop on its own.
        outer: for (DynamicObject row : rows) {
            String bizObject = row.getString("bizobject");
            if ("src_invitesupplier".equals(bizObject)) {
                hasInviteSupNode = true;
                break;
            }
            DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentrynode");
            for (DynamicObject subRow : subRows) {
                String subBizObject = subRow.getString("subbizobject");
                if ("src_invitesupplier".equals(subBizObject)) {
                    hasInviteSupNode = true;
                    break outer;
                }
            }
        }
        String number = flowObj.getString("number");
        if (hasInviteSupNode) {
            // The source-class check runs only when such a node was found, so a flow without one,
            // or with any other source class, passes. Example: source class "C011403" with one sub
            // row holding src_invitesupplier fails.
            String sourceclassNumber = flowObj.getString("sourceclass.number");
            if ("C011402".equals(sourceclassNumber) || "C011403".equals(sourceclassNumber)
                    || "C011404".equals(sourceclassNumber)) {
                getUnSuccedResult(validatorData,String.format(
                        ResManager.loadKDString("流程%1$s：寻源方式类型是“快速采购（线下）”时，不允许配置邀请供应商节点。",
                                "PdsFlowConfigInviteSupValidator_1", "scm-pds-opplugin"),
                        number));
            }
        }
    }
}
