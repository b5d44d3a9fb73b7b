/*
 * Validates the nodes of a flow configuration and the component templates attached to them,
 * collecting every problem into one newline-separated message. validate first walks key rows and
 * their sub rows, recording rows with no business object and gathering template ids. It then loads
 * those templates from pds_tplconfig in a single query and passes each node with its template to
 * validNodeTpl. validNodeTpl uses isBeforeOpenBidNode and isAfterOpenBidNode to decide which
 * purchase-list flags the template must or must not carry, and it appends to the shared
 * StringBuilder. One getUnSuccedResult call at the end reports everything.
 */
package kd.scm.pds.opplugin.validator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class PdsFlowConfigNodeTplValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<>(8);
        propertys.add("number");
        propertys.add("sourceclass");
        propertys.add("entrynode.biznode");
        propertys.add("entrynode.bizobject");
        propertys.add("entrynode.template");
        propertys.add("subentrynode.subbiznode");
        propertys.add("subentrynode.subbizobject");
        propertys.add("subentrynode.subtemplate");
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData validatorData) {
        DynamicObject flowObj = validatorData.getBillObj();
        DynamicObjectCollection rows = flowObj.getDynamicObjectCollection("entrynode");
        StringBuilder msg = new StringBuilder();
        // 模版校验处理
        Set<Long> templateIdSet = new HashSet<>();
        // Row numbers shown to the user are 1-based, and entryRowIdx counts key rows across the
        // whole loop.
        int entryRowIdx = 1;
        int subRowIdx;
        for (DynamicObject row : rows) {
            // 校验关键业务节点业务对象(必须)
            if (row.get("bizobject") == null) {
                // Every message after the first is preceded by a newline; the same pattern is used
                // wherever msg is appended.
                if (msg.length() > 0) {
                    msg.append("\n");
                }
                msg.append(String.format(ResManager.loadKDString("请填写“业务对象”：“关键业务节点”第%d行。",
                        "PdsFlowConfigNodeTplValidator_6", "scm-pds-opplugin"), entryRowIdx));
            }

            // 校验附属业务节点的业务对象(必须)
            DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentrynode");
            // Sub-row numbering restarts at 1 under each key row, so the message gives only the
            // position inside its own key row. Two key rows each missing the object on their first
            // sub row produce two identical "第1行" lines.
            subRowIdx = 1;
            for (DynamicObject subRow : subRows) {
                if (subRow.get("subbizobject") == null) {
                    if (msg.length() > 0) {
                        msg.append("\n");
                    }
                    msg.append(String.format(ResManager.loadKDString("请填写“业务对象”：“附属业务节点”第%d行。",
                            "PdsFlowConfigNodeTplValidator_7", "scm-pds-opplugin"), subRowIdx));
                }
                subRowIdx += 1;
            }

            // 添加对应的模板id
            DynamicObject template = row.getDynamicObject("template");
            if (null != template) {
                templateIdSet.add(template.getLong("id"));
            }
            // 子节点添加对应的模板id
            for (DynamicObject tplSubRow : row.getDynamicObjectCollection("subentrynode")) {
                DynamicObject subtemplate = tplSubRow.getDynamicObject("subtemplate");
                if (null != subtemplate) {
                    templateIdSet.add(subtemplate.getLong("id"));
                }
            }
            entryRowIdx++; // 下一行
        }
        // 模板校验处理
        if (templateIdSet.size() > 0) {
            QFilter idFilter = new QFilter("id", "in", templateIdSet);
            String selectFields = "id,number,name,isattachpurlist,isaddpurlist";
            DynamicObjectCollection cols = QueryServiceHelper.query("pds_tplconfig", selectFields,
                    idFilter.toArray());
            // Map keys are string ids, which is why the lookups below use String.valueOf. A
            // template id with no record in pds_tplconfig returns null, and its node is skipped.
            Map<String, DynamicObject> idObjMap = DynamicObjectUtil.colsToMap(cols, "id");

            Long templateId = 0L;
            DynamicObject nodeObj = null;
            DynamicObject templateObj = null;
            // This second pass over the same rows pairs each node with its own template. nodeObj
            // and templateObj are shared variables that are reassigned before every use.
            for (DynamicObject row : rows) {
                // 校验关键业务节点的模板
                nodeObj = row.getDynamicObject("biznode");
                DynamicObject template = row.getDynamicObject("template");
                if (null != template) {
                    templateId = template.getLong("id");
                    templateObj = idObjMap.get(String.valueOf(templateId));
                    if (null != templateObj) {
                        this.validNodeTpl(flowObj, nodeObj, templateObj, msg);
                    }
                }
                // 校验附属节点的模板
                DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentrynode");
                for (DynamicObject subRow : subRows) {
                    DynamicObject subtemplate = subRow.getDynamicObject("subtemplate");
                    // A sub row supplies its node from subbiznode and its template from
                    // subtemplate, mirroring biznode and template on key rows.
                    nodeObj = subRow.getDynamicObject("subbiznode");
                    if (null != subtemplate) {
                        templateId = subtemplate.getLong("id");
                        templateObj = idObjMap.get(String.valueOf(templateId));
                        if (null != templateObj) {
                            this.validNodeTpl(flowObj, nodeObj, templateObj, msg);
                        }
                    }
                }
            }
        }
        if (msg.length() > 0) {
            this.getUnSuccedResult(validatorData, msg.toString());
        }
    }

    /**
     * 节点与模板校验
     */
    private boolean validNodeTpl(DynamicObject flowObj, DynamicObject nodeObj, DynamicObject template,
            StringBuilder msg) {
        // A row without a node or without a template has nothing to check.
        if (nodeObj == null || template == null) {
            return true;
        }
        String message = "";
        String number = flowObj.getString("number");
        // The before and after node-number sets share no number, so at most one branch runs. A
        // node in neither set is not checked at all.
        if (this.isBeforeOpenBidNode(nodeObj)) {
            boolean isattachpurlist = template.getBoolean("isattachpurlist");
            if (isattachpurlist) {
                message = String.format(ResManager.loadKDString(
                        "流程%1$s：开标前节点对应的组件模板，不允许勾选“是否附加采购清单组件”（组件模板：%2$s%3$s）。",
                    "PdsFlowConfigNodeTplValidator_3", "scm-pds-opplugin"),
                    number, template.getString("number"), template.getString("name"));
            }
        } else if (this.isAfterOpenBidNode(nodeObj)) {
            String sourceclassNumber = flowObj.getString("sourceclass.number");
            boolean isattachpurlist = template.getBoolean("isattachpurlist");
            boolean isaddpurlist = template.getBoolean("isaddpurlist");
            // If the template ticks neither flag, nothing is required. Example: an after-open
            // node, source class "C011402", and a template with isattachpurlist true and
            // isaddpurlist false gives PdsFlowConfigNodeTplValidator_4. The same template under
            // another source class passes because isattachpurlist is ticked.
            if (isattachpurlist || isaddpurlist) {
                if ("C011402".equals(sourceclassNumber) || "C011403".equals(sourceclassNumber)
                    || "C011404".equals(sourceclassNumber)) {
                    if (!isaddpurlist) {
                        message = String.format(ResManager.loadKDString(
                                "流程%1$s：寻源方式类型是“快速采购（线下）”时，开标后的节点对应的组件模板必须勾选“是否创建采购清单组件”（组件模板：%2$s%3$s）。",
                                "PdsFlowConfigNodeTplValidator_4", "scm-pds-opplugin"), 
                                number, template.getString("number"), template.getString("name"));
                    }
                } else if (!isattachpurlist) {
                    message = String.format(ResManager.loadKDString(
                            "流程%1$s：寻源方式类型不是“快速采购（线下）”时，开标后的节点对应的组件模板必须勾选“是否附加采购清单组件”（组件模板：%2$s%3$s）。",
                            "PdsFlowConfigNodeTplValidator_5", "scm-pds-opplugin"),
                            number, template.getString("number"), template.getString("name"));
                }
            }
        }
        // An empty message means the template passed and msg is left untouched.
        if (message.length() > 0) {
            if (msg.length() > 0) {
                msg.append("\n");
            }
            msg.append(message);
        }
        return true;
    }

    /**
     * 判定是否为开标前节点
     */
    private boolean isBeforeOpenBidNode(DynamicObject node) {
        // The set is rebuilt on every call and compared with the node's number field. The node is
        // never null here because validNodeTpl returns early for null.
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

    /**
     * 判定是否为开标后节点
     */
    private boolean isAfterOpenBidNode(DynamicObject node) {
        // Node numbers counted as after the bid opening; validNodeTpl reaches this only for nodes
        // not matched by isBeforeOpenBidNode.
        Set<String> nodeNumber = new HashSet<>(8);
        nodeNumber.add("15");
        nodeNumber.add("16");
        nodeNumber.add("19");
        nodeNumber.add("31");
        nodeNumber.add("42");
        return nodeNumber.contains(node.getString("number"));
    }
}
