/*
 * Checks a sourcing flow configuration for consistency between its tender type, its "need to send
 * invitation" flag (isneedinvite), its automatic-invitation parameters and any invitation-sending
 * node. getOnPreparePropertys names the fields the checks read. validate runs the rules in a fixed
 * order and reports the first one that fails through getUnSuccedResult, then returns, so each flow
 * gets at most one message.
 */
package kd.scm.pds.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsFlowConfigUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 流程配置相关邀请函校验规则
 */
public class PdsFlowConfigInviteLetterValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;
    /**
     * Parameter numbers handed to PdsFlowConfigUtils.isAutoNotifyParam to find out whether the
     * flow's parameter entries switch on automatic invitation sending.
     */
    private static final Set<String> INVITE_PARAM_NUMBERS = PdsCommonUtils
            .buildSet(new String[] {"src_project_audit", "src_bidpublish_audit"});

    @Override
    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<>(8);
        propertys.add("tendertype");
        propertys.add("isneedinvite");
        propertys.add("entrynode.biznode");
        propertys.add("entrynode.bizobject");
        propertys.add("subentrynode.subbiznode");
        propertys.add("subentrynode.subbizobject");
        propertys.add("entryentity_para.parameter");
        propertys.add("entryentity_para.paramvalue");
        return propertys;
    }

    public void validate(SrcValidatorData validatorData) {
        DynamicObject flowObj = validatorData.getBillObj();
        String flowNumber = flowObj.getString("number");
        String tendertype = flowObj.getString("tendertype");
        // The first three rules below apply only when this is true.
        boolean isOpenTender = "2".equals(tendertype);// 公开招标
        boolean isAutoInvite = PdsFlowConfigUtils.isAutoNotifyParam(flowObj, INVITE_PARAM_NUMBERS);

        // Because each failing rule returns, an open tender with the flag ticked, auto-invite
        // parameters and an invitation node reports only this first message.
        if (isOpenTender && flowObj.getBoolean("isneedinvite")) {
            getUnSuccedResult(validatorData,String.format(
                    ResManager.loadKDString("流程%1$s：招标方式为公开招标时，不允许勾选“需要发送邀请函”。",
                            "PdsFlowConfigInviteLetterValidator_3", "scm-pds-opplugin"),
                    flowNumber));
            return;
        }
        if (isOpenTender && isAutoInvite) {
            getUnSuccedResult(validatorData,
                    String.format(
                            ResManager.loadKDString("流程%1$s：招标方式为公开招标时，不允许设置自动发送邀请函参数。",
                                    "PdsFlowConfigInviteLetterValidator_2", "scm-pds-opplugin"),
                            flowNumber));
            return;
        }
        if (isOpenTender && PdsFlowConfigUtils.existsSpecificNode(flowObj, "src_notifysupplier",
                "entrynode", "subentrynode")) {
            getUnSuccedResult(validatorData,String.format(
                    ResManager.loadKDString("流程%1$s：招标方式为公开招标时，不允许配置发邀请函节点。",
                            "PdsFlowConfigInviteLetterValidator_5", "scm-pds-opplugin"),
                    flowNumber));
            return;
        }
        // This rule holds for any tender type, but it runs after the open-tender rules, so an open
        // tender with auto parameters and no flag gets PdsFlowConfigInviteLetterValidator_2
        // instead of this message.
        if (isAutoInvite && !flowObj.getBoolean("isneedinvite")) {
            getUnSuccedResult(validatorData,
                    ResManager.loadKDString("流程参数配置了自动发送邀请函，请勾选 “需要发送邀请函”。",
                            "PdsFlowConfigInviteLetterValidator_4", "scm-pds-opplugin"));
            return;
        }
        // The remaining node rule only matters when the flag is ticked, so a flow without it
        // passes here.
        if (!flowObj.getBoolean("isneedinvite")) {
            return;
        }
        // The flag and a src_notifysupplier node in any key or sub row may not both be configured.
        // For example, a non-open tender with the flag ticked and one sub row holding that
        // business object fails with PdsFlowConfigInviteLetterValidator_0.
        boolean isInviteNode = PdsFlowConfigUtils.existsSpecificNode(flowObj,
                "src_notifysupplier", "entrynode", "subentrynode");
        if (isInviteNode) {
            getUnSuccedResult(validatorData,String.format(
                    ResManager.loadKDString("流程%1$s：需要发送邀请函控制参数和发邀请函节点不能同时配置。",
                            "PdsFlowConfigInviteLetterValidator_0", "scm-pds-opplugin"),
                    flowNumber));
            return;
        }
    }

}
