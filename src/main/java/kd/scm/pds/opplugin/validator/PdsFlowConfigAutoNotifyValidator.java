/*
 * Rejects a flow configuration that has automatic result notification enabled and also contains a
 * "send result notification" node. validate first asks PdsFlowConfigUtils whether any of the
 * parameters in RESULT_PARAM_NUMBERS turns on automatic notification. Only then does it search the
 * node and sub-node entries for src_winnotifysupplier. getOnPreparePropertys lists the node,
 * sub-node and parameter columns that these checks are built on.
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
 * 流程配置校验：启用了自动发送结果通知参数时，
 * 不能再配置【发结果通知】节点。
 */
public class PdsFlowConfigAutoNotifyValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    /**
     * Parameter numbers passed to isAutoNotifyParam as the ones that stand for automatic result
     * notification.
     */
    private static final Set<String> RESULT_PARAM_NUMBERS =
            PdsCommonUtils.buildSet(new String[]{"src_decision_audit", "src_contract_audit"});

    @Override
    public Set<String> getOnPreparePropertys() {
        // Declares the biznode and bizobject columns of both node entries and the parameter/value
        // pair of the parameter entry.
        Set<String> propertys = new HashSet<>(6);
        propertys.add("entrynode.biznode");
        propertys.add("entrynode.bizobject");
        propertys.add("subentrynode.subbiznode");
        propertys.add("subentrynode.subbizobject");
        propertys.add("entryentity_para.parameter");
        propertys.add("entryentity_para.paramvalue");
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData validatorData) {
        DynamicObject flowObj = validatorData.getBillObj();
        boolean isAutoResult = PdsFlowConfigUtils.isAutoNotifyParam(flowObj, RESULT_PARAM_NUMBERS);
        // Without automatic notification, any node layout is allowed, and the node search is
        // skipped.
        if (!isAutoResult) {
            return;
        }
        boolean isResultNode = PdsFlowConfigUtils.existsSpecificNode(
                flowObj, "src_winnotifysupplier", "entrynode", "subentrynode");
        if (isResultNode) {
            getUnSuccedResult(validatorData, ResManager.loadKDString(
                    "流程参数配置了自动发送结果通知，请勿再配置“发结果通知”节点。",
                    "PdsFlowConfigAutoNotifyValidator_2", "scm-pds-opplugin"));
        }
    }
}
