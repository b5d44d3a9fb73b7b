/*
 * Rejects a sourcing flow configuration whose main and sub nodes together include both
 * result-notice node objects, src_publishwinnotice and src_winnotifysupplier. validate walks every
 * main row of entrynode and each row's subentrynode rows, and collects which of the two business
 * objects occur. If both were found, it reports one failure that names the flow number.
 */
package kd.scm.pds.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 寻源流程配置校验--主子节点不能同时含有“发结果通知”节点与“结果公示”节点
 */
public class PdsFlowConfigNoticeValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public Set<String> getOnPreparePropertys() {
        // Field paths this validator reads, covering both the main entry and its nested sub entry.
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

        // 结果通知类节点
        Set<String> allNodeNumberSet = new HashSet<>(2);
        allNodeNumberSet.add("src_publishwinnotice");
        allNodeNumberSet.add("src_winnotifysupplier");

        // 已选的节点
        Set<String> nodeNumberSet = new HashSet<>(8);

        // Main and sub rows count alike. A main src_publishwinnotice row with a sub
        // src_winnotifysupplier row fails, just as two sub rows would.
        for (DynamicObject row : rows) {
            String bizObject = row.getString("bizobject");
            if (allNodeNumberSet.contains(bizObject)) {
                // The set drops duplicates: two src_publishwinnotice rows leave one element, so
                // repeating one kind of notice node passes.
                nodeNumberSet.add(bizObject);
            }
            DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentrynode");
            for (DynamicObject subRow : subRows) {
                String subBizObject = subRow.getString("subbizobject");
                if (allNodeNumberSet.contains(subBizObject)) {
                    nodeNumberSet.add(subBizObject);
                }
            }
        }

        String number = flowObj.getString("number");
        // 如果两个节点都存在，则校验失败
        if (nodeNumberSet.containsAll(allNodeNumberSet)) {
            this.getUnSuccedResult(validatorData, String.format(ResManager.loadKDString("流程%1$s：当前存在重复配置的结果通知节点，请从“结果公示”和“发结果通知”中选择一个配置。", "PdsFlowConfigNoticeValidator_0", "scm-pds-opplugin"), number));
        }

    }
}
