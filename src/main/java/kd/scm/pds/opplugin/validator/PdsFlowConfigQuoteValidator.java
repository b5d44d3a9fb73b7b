/*
 * Checks the bid and quote nodes of a sourcing flow configuration. validate scans the main rows of
 * entrynode and their subentrynode rows. A tnd_quotebill or tnd_tenderbill main node fails at
 * once; otherwise the sub rows show whether quote, tender or both are configured. A flow with
 * neither fails unless its source class or source type number is in an exempt set, and a flow with
 * both fails. When the flow has a tender sub node and no failure is recorded, getTemplateIdSet
 * gathers component template ids, and a pds_tplconfig query must find the src_biddoc_src component
 * in one of them.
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
 * 寻源流程配置--投标/报价节点校验
 */
public class PdsFlowConfigQuoteValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public Set<String> getOnPreparePropertys() {
        // Includes the template paths read by getTemplateIdSet as well as the paths validate
        // reads.
        Set<String> propertys = new HashSet<>(8);
        propertys.add("number");
        propertys.add("sourcetype");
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
        // 是否包含报价节点或者投标节点(子节点)
        boolean hasQuote = false;
        // hasQuote and hasTender are set only from sub rows; a main row with these objects sets
        // mainNodeHasQuote instead.
        boolean hasTender = false;

        boolean mainNodeHasQuote = false;

        // 遍历
        for (DynamicObject row : rows) {
            String bizObject = row.getString("bizobject");

            // 是否是主节点的投标或者报价
            if ("tnd_quotebill".equals(bizObject) || "tnd_tenderbill".equals(bizObject)) {
                mainNodeHasQuote = true;
                // Stopping here leaves the remaining rows, and this row's own sub rows, unscanned.
                // hasQuote and hasTender therefore reflect only earlier rows.
                break;
            }

            DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentrynode");
            for (DynamicObject subRow : subRows) {
                String subBizObject = subRow.getString("subbizobject");
                if ("tnd_quotebill".equals(subBizObject)) {
                    hasQuote = true;
                } else if ("tnd_tenderbill".equals(subBizObject)) {
                    hasTender = true;
                }
            }
        }

        String number = flowObj.getString("number");

        // 1. 检查主节点报价
        if (mainNodeHasQuote) {
            this.getUnSuccedResult(validatorData, String.format(ResManager.loadKDString("流程%1$s：投标或报价节点不能配置到主节点。", "PdsFlowConfigQuoteValidator_3", "scm-pds-opplugin"), number));
        } else if (!hasQuote && !hasTender) {

            // 2. 检查都没有配置投标或者报价
            String sourceclassNumber = flowObj.getString("sourceclass.number");
            String sourcetypeNumber = flowObj.getString("sourcetype.number");

            // 排除的寻源方式类型
            Set<String> excludSourceclassSet = new HashSet<>(8);
            excludSourceclassSet.add("C011402");
            excludSourceclassSet.add("C011403");
            excludSourceclassSet.add("C011404");

            // 排除的寻源方式
            Set<String> excludSourcetypeSet = new HashSet<>(8);
            excludSourcetypeSet.add("C010400");
            excludSourcetypeSet.add("C010410");
            excludSourcetypeSet.add("C010412");

            // 不在排除范围内时，必须配置投标或报价节点
            if (!excludSourceclassSet.contains(sourceclassNumber) && !excludSourcetypeSet.contains(sourcetypeNumber)) {
                this.getUnSuccedResult(validatorData, String.format(ResManager.loadKDString("流程%1$s：寻源方式类型不是“快速采购（线下）”时，必须配置投标或报价节点。", "PdsFlowConfigQuoteValidator_7", "scm-pds-opplugin"), number));
            }

        } else {

            // 3. 检查同时配置投标和报价
            if (hasQuote && hasTender) {
                // Reached only when at least one of the two sub-node kinds exists, so this branch
                // rejects the case of both.
                this.getUnSuccedResult(validatorData, String.format(ResManager.loadKDString("流程%1$s：投标节点、报价节点不能同时配置。", "PdsFlowConfigQuoteValidator_5", "scm-pds-opplugin"), number));
            }

        }

        // 4. 检查“采购方招标文件”组件
        if (validatorData.isSucced() && hasTender) {

            // 获取模板集合
            Set<Long> templateIdSet = this.getTemplateIdSet(flowObj);

            // 条件：模板id，且组件标识为"src_biddoc_src"（采购方招标文件组件）
            QFilter filter = new QFilter("id", "in", templateIdSet);
            // exists is true if any template in templateIdSet has a component entry for
            // src_biddoc_src.
            filter.and("compentry.bizobject", "=", "src_biddoc_src");

            if (!QueryServiceHelper.exists("pds_tplconfig", filter.toArray())) {
                this.getUnSuccedResult(validatorData, String.format(ResManager.loadKDString("流程%1$s：当寻源流程中包含“投标”节点时，请在“项目启动”或“标书编制”节点对应的组件模板中配置“采购方招标文件”组件。", "PdsFlowConfigQuoteValidator_6", "scm-pds-opplugin"), number));
            }
        }
    }

    /**
     * 获取寻源流程中“项目启动”和“标书编制”节点配置的组件模版id集合
     */
    private Set<Long> getTemplateIdSet(DynamicObject flowObj) {

        Set<Long> templateIdSet = new HashSet<>();

        DynamicObjectCollection rows = flowObj.getDynamicObjectCollection("entrynode");
        for (DynamicObject row : rows) {
            String bizObject = row.getString("bizobject");
            // Main rows contribute templates for both src_project and src_biddoc, whereas the sub
            // rows below contribute only for src_biddoc.
            if ("src_project".equals(bizObject) || "src_biddoc".equals(bizObject)) {
                DynamicObject template = row.getDynamicObject("template");
                // A row without a template is skipped rather than adding an id.
                if (null != template) {
                    // Collecting into a set merges ids shared by several nodes, so each template
                    // appears once in the filter.
                    templateIdSet.add(template.getLong("id"));
                }
            }

            DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentrynode");
            for (DynamicObject subRow : subRows) {
                String subBizObject = subRow.getString("subbizobject");
                // 子节点只取标书编制节点
                if ("src_biddoc".equals(subBizObject)) {
                    DynamicObject subtemplate = subRow.getDynamicObject("subtemplate");
                    if (null != subtemplate) {
                        templateIdSet.add(subtemplate.getLong("id"));
                    }
                }
            }
        }

        return templateIdSet;
    }

}
