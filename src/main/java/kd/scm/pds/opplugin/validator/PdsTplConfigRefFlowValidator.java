/*
 * Checks the purchase-list flags of a component template against its application node and every
 * sourcing flow that uses it. validate finds the pds_flowconfig records that reference the
 * template id on a main or sub node. validNodeTpl then evaluates each one and appends any message
 * to a shared StringBuilder. isBeforeOpenBidNode and isAfterOpenBidNode sort the node by its
 * number into two fixed sets. All messages are joined with newlines and reported as one failure.
 */
package kd.scm.pds.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 组件模板校验--按应用节点和关联寻源流程校验采购清单组件的勾选
 */
public class PdsTplConfigRefFlowValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override

    public Set<String> getOnPreparePropertys() {

        // Fields of the template read by validate and validNodeTpl.
        Set<String> propertys = new HashSet<String>(8);
        propertys.add("name");
        propertys.add("number");
        propertys.add("biznode");
        propertys.add("isattachpurlist");
        propertys.add("isaddpurlist");
        return propertys;

    }



    @Override

    public void validate(SrcValidatorData validatorData) {

        DynamicObject templateObj = validatorData.getBillObj();

        // 组件模板主键id

        Long id = templateObj.getLong("id");

        // A zero id ends the check before any flow query.
        if (id.longValue() == 0) {

            return;

        }

        // 查询条件：主子节点上的组件模板
        QFilter templateFilter = new QFilter("entrynode.template", "=", id);

        // The or lets one query match a flow through either its main-node template or its sub-node
        // template.
        templateFilter.or("entrynode.subentrynode.subtemplate", "=", id);

        // sourceclass.number is selected because validNodeTpl reads it for the after-opening rule.
        String selectFields = "id,number,name,sourceclass.number";

        DynamicObjectCollection cols = QueryServiceHelper.query("pds_flowconfig", selectFields,
            templateFilter.toArray());
        StringBuilder msg = new StringBuilder();

        // The node comes from the template, not the flow. Every flow is judged under the same node
        // and differs only in its source class and number.
        DynamicObject nodeObj = templateObj.getDynamicObject("biznode");
        for (DynamicObject flowObj : cols) {
            validNodeTpl(flowObj, nodeObj, templateObj, msg);
        }
        if (msg.length() > 0) {
            getUnSuccedResult(validatorData, msg.toString());
        }
    }

    /**
     * Always returns true; results travel only through msg.
     */
    private boolean validNodeTpl(DynamicObject flowObj, DynamicObject nodeObj, DynamicObject template,
        StringBuilder msg) {
        // 业务节点为空时不校验
        if (null == nodeObj) {
            // A template with no application node, or with a node number in neither set, adds no
            // message.
            return true;
        }
        String message = "";
        String flowNumber = flowObj.getString("number");
        if (isBeforeOpenBidNode(nodeObj)) {
            // 应用节点在开标前时，不允许勾选是否附加采购清单组件
            boolean isattachpurlist = template.getBoolean("isattachpurlist");
            if (isattachpurlist) {
                message = String.format(
                    ResManager.loadKDString(
                        "组件模板%1$s%2$s：应用节点在开标前，不允许勾选“是否附加采购清单组件”（关联寻源流程：%3$s）。",
                        "PdsTplConfigRefFlowValidator_3", "scm-pds-opplugin"),
                    template.getString("number"), template.getString("name"), flowNumber);
            }
        } else if (isAfterOpenBidNode(nodeObj)) {
            String sourceclassNumber = flowObj.getString("sourceclass.number");
            boolean isattachpurlist = template.getBoolean("isattachpurlist");
            boolean isaddpurlist = template.getBoolean("isaddpurlist");
            // With neither flag ticked on an after-opening node, nothing is required.
            if (isattachpurlist || isaddpurlist) {
            	// Example: a flow whose source class is C011402, with a template that has
            	// isattachpurlist true but isaddpurlist false, gets the create-list message. The
            	// same template on a flow with another class passes.
            	if ("C011402".equals(sourceclassNumber)||"C011403".equals(sourceclassNumber)
	                    || "C011404".equals(sourceclassNumber)) {
					if (!isaddpurlist) {
                        message = String.format(ResManager.loadKDString("组件模板%1$s%2$s：关联寻源流程“%3$s”的寻源方式类型是“快速采购（线下）”，并且组件模板的应用节点在开标后，必须勾选“是否创建采购清单组件”。",
                                "PdsTplConfigRefFlowValidator_4", "scm-pds-opplugin"),
                                template.getString("number"), template.getString("name"), flowNumber);
					}
				} else {
	                if (!isattachpurlist) {
						message = String.format(ResManager.loadKDString("组件模板%1$s%2$s：关联寻源流程“%3$s”的寻源方式类型不是“快速采购（线下）”，并且组件模板的应用节点在开标后，必须勾选“是否附加采购清单组件”。",
								"PdsTplConfigRefFlowValidator_5", "scm-pds-opplugin"),
								template.getString("number"), template.getString("name"), flowNumber);
					}
				}
			}
        }

        if (message.length() > 0) {
            // A newline separates messages, so three failing flows yield three lines.
            if (msg.length() > 0) {
                msg.append("\n");
            }
            msg.append(message);
        }
        return true;
    }

    private boolean isBeforeOpenBidNode(DynamicObject node) {
        Set<String> nodeNumber = new HashSet<>(8);
        nodeNumber.add("01");
        nodeNumber.add("02");
        nodeNumber.add("03");
        nodeNumber.add("05");
        nodeNumber.add("06");
        nodeNumber.add("08");
        nodeNumber.add("10");
        nodeNumber.add("14");
        return nodeNumber.contains(node.getString("number"));
    }

    private boolean isAfterOpenBidNode(DynamicObject node) {
        Set<String> nodeNumber = new HashSet<>(8);
        nodeNumber.add("15");
        nodeNumber.add("16");
        nodeNumber.add("19");
        nodeNumber.add("31");
        nodeNumber.add("42");

        return nodeNumber.contains(node.getString("number"));
    }

}
