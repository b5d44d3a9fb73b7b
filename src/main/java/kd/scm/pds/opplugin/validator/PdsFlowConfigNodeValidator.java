/*
 * Rejects business nodes that may not appear in a non-supplier sourcing flow, and nodes that may
 * not be audited or shown in the flow chart. validate skips flows marked issupplier. It then
 * checks each key row and each of its sub rows against two fixed node-number sets through
 * isForbiddenNode and isForbiddenFlowChartNode. Each hit appends one newline-separated line, and a
 * single getUnSuccedResult call reports them all.
 */
package kd.scm.pds.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class PdsFlowConfigNodeValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<>(8);
        propertys.add("number");
        propertys.add("sourceclass");
        propertys.add("issupplier");
        propertys.add("entrynode.biznode");
        propertys.add("entrynode.bizobject");
        propertys.add("entrynode.isflowchart");
        propertys.add("subentrynode.subbiznode");
        propertys.add("subentrynode.subbizobject");
        propertys.add("subentrynode.subisaudit");
        propertys.add("subentrynode.subisflowchart");
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData validatorData) {
        DynamicObject flowObj = validatorData.getBillObj();
        // 供应商流程不需要校验
        boolean issupplier = flowObj.getBoolean("issupplier");
        if (issupplier) {
            return;
        }
        // The flow number is used only to label each message.
        String number = flowObj.getString("number");
        DynamicObjectCollection rows = flowObj.getDynamicObjectCollection("entrynode");
        StringBuilder msg = new StringBuilder();
        for (DynamicObject row : rows) {
            DynamicObject node = row.getDynamicObject("biznode");
            // The node may be null. isForbiddenNode returns false for null, so the name and number
            // getters in the message run only for a real node.
            if (this.isForbiddenNode(node)) {
                if (msg.length() > 0) {
                    msg.append("\n");
                }
                msg.append(String.format(ResManager.loadKDString(
                        "流程%1$s：“%2$s %3$s”节点，不允许配置为寻源流程的关键业务节点或附属业务节点。",
                        "PdsFlowConfigNodeValidator_3", "scm-pds-opplugin"), number,
                        node.getString("number"), node.getString("name")));
            }
            // For key rows the flow-chart check is triggered only by isflowchart. Sub rows also
            // trigger it on subisaudit.
            boolean isflowchart = row.getBoolean("isflowchart");
            if (isflowchart) {
                // isForbiddenFlowChartNode also returns false for a null node, so the number and
                // name getters below run only for a real node.
                if (this.isForbiddenFlowChartNode(node)) {
                    if (msg.length() > 0) {
                        msg.append("\n");
                    }
                    msg.append(String.format(ResManager.loadKDString(
                            "流程%1$s：“%2$s %3$s”节点，请勿勾选“需要审核”或“在流程图中显示”。",
                            "PdsFlowConfigNodeValidator_4", "scm-pds-opplugin"), number,
                            node.getString("number"), node.getString("name")));
                }
            }

            // 附属业务节点
            DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentrynode");
            for (DynamicObject subRow : subRows) {
                DynamicObject subnode = subRow.getDynamicObject("subbiznode");
                // Sub nodes get the same two checks as key nodes, using the sub row's own
                // audit and flow-chart flags.
                if (this.isForbiddenNode(subnode)) {
                    if (msg.length() > 0) {
                        msg.append("\n");
                    }
                    msg.append(String.format(ResManager.loadKDString(
                            "流程%1$s：“%2$s %3$s”节点，不允许配置为寻源流程的关键业务节点或附属业务节点。",
                            "PdsFlowConfigNodeValidator_3", "scm-pds-opplugin"), number,
                            subnode.getString("number"), subnode.getString("name")));
                }

                boolean subisflowchart = subRow.getBoolean("subisflowchart");
                // Example: a sub node numbered "12" with subisaudit ticked and subisflowchart
                // unticked fails with PdsFlowConfigNodeValidator_4. The same node with both flags
                // unticked passes.
                if (subisflowchart || subRow.getBoolean("subisaudit")) {
                    if (this.isForbiddenFlowChartNode(subnode)) {
                        if (msg.length() > 0) {
                            msg.append("\n");
                        }
                        msg.append(String.format(ResManager.loadKDString(
                                "流程%1$s：“%2$s %3$s”节点，请勿勾选“需要审核”或“在流程图中显示”。",
                                "PdsFlowConfigNodeValidator_4", "scm-pds-opplugin"), number,
                                subnode.getString("number"), subnode.getString("name")));
                    }
                }
            }
        }
        if (msg.length() > 0) {
            this.getUnSuccedResult(validatorData, msg.toString());
        }
    }

    /**
     * 判定节点是否不允许配置在非供应商寻源流程中
     */
    private boolean isForbiddenNode(DynamicObject node) {
        // This set and the flow-chart set share no number, so one node yields at most one of the
        // two messages. A node numbered, for example, "35" is rejected in any key or sub row
        // regardless of its flags.
        Set<String> nodeNumber = new HashSet<>(8);
        nodeNumber.add("09");
        nodeNumber.add("17");
        nodeNumber.add("32");
        nodeNumber.add("33");
        nodeNumber.add("43");
        nodeNumber.add("60");
        nodeNumber.add("35");
        return null != node && nodeNumber.contains(node.getString("number"));
    }

    /**
     * 判定节点是否不允许在流程图中显示
     */
    private boolean isForbiddenFlowChartNode(DynamicObject node) {
        // Node numbers that must not be flagged for audit or flow-chart display. A null node gives
        // false.
        Set<String> nodeNumber = new HashSet<>(8);
        nodeNumber.add("04");
        nodeNumber.add("12");
        nodeNumber.add("13");
        return null != node && nodeNumber.contains(node.getString("number"));
    }
}
