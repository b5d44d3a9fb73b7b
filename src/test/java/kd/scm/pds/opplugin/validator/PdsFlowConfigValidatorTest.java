/*
 * Checks the flow-configuration validators against one flow bill numbered F1 that each test fills.
 * entrynode rows carry bizobject, biznode and template, and their subentrynode rows carry the
 * matching sub fields. entryentity_para rows hold parameters. setUp redeclares the entities and
 * makes a fresh bill before every test. msg runs a validator and returns null on success or the
 * message otherwise, so a test can edit the bill step by step and run the same validator again.
 */
package kd.scm.pds.opplugin.validator;

import static kd.scm.pds.opplugin.PdsTestHelper.basedata;
import static kd.scm.pds.opplugin.PdsTestHelper.entity;
import static kd.scm.pds.opplugin.PdsTestHelper.newBill;
import static kd.scm.pds.opplugin.PdsTestHelper.save;
import static kd.scm.pds.opplugin.PdsTestHelper.validate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

class PdsFlowConfigValidatorTest {

    /**
     * Rebuilt in setUp; the row, param and setNumber helpers all write into it.
     */
    private DynamicObject bill;

    @BeforeEach
    void setUp() {
        entity("pds_tplconfig");
        entity("pds_flowconfig");
        bill = newBill("pds_flowconfig");
        bill.set("number", "F1");
    }

    private DynamicObject row(String biz) {
        DynamicObject row = bill.getDynamicObjectCollection("entrynode").addNew();
        // The object name is used as both id and number, so a validator may match it either way.
        row.set("bizobject", biz == null ? null : basedata(biz, biz));
        return row;
    }

    private static DynamicObject sub(DynamicObject row, String biz) {
        DynamicObject sub = row.getDynamicObjectCollection("subentrynode").addNew();
        sub.set("subbizobject", biz == null ? null : basedata(biz, biz));
        return sub;
    }

    private static DynamicObject node(String number) {
        // Messages show a node as number then name, for example "09 N09".
        DynamicObject node = basedata(number, number);
        node.set("name", "N" + number);
        return node;
    }

    private static DynamicObject tpl(String number, boolean attach, boolean add, String comp) {
        DynamicObject tpl = newBill("pds_tplconfig");
        tpl.set("number", number);
        tpl.set("name", "N" + number);
        tpl.set("isattachpurlist", attach);
        tpl.set("isaddpurlist", add);
        // A single compentry row naming comp; a null comp gives a row whose reference has null id
        // and number.
        tpl.getDynamicObjectCollection("compentry").addNew().set("bizobject", basedata(comp, comp));
        // Saved so that validators can load the template by id.
        return save(tpl);
    }

    private DynamicObject param(String number, String value) {
        DynamicObject row = bill.getDynamicObjectCollection("entryentity_para").addNew();
        // Every parameter gets id 1, so only the number tells parameters apart.
        row.set("parameter", basedata(1L, number));
        row.set("paramvalue", value);
        return row;
    }

    private void setNumber(String field, String number) {
        bill.set(field, basedata(1L, number));
    }

    private String msg(ISrcValidator validator) {
        SrcValidatorData data = validate(validator, bill);
        return data.isSucced() ? null : data.getMessage();
    }

    @Test
    void nodeValidatorJoinsFindingsOfNonSupplierFlowOnly() {
        DynamicObject r = row("src_project");
        r.set("biznode", node("09"));
        r.set("isflowchart", true);
        DynamicObject s = sub(r, null);
        s.set("subbiznode", node("04"));
        s.set("subisflowchart", true);
        sub(r, null).set("subbiznode", node("12"));
        sub(r, null).set("subisflowchart", true);
        r = row("src_x");
        r.set("biznode", node("13"));
        r.set("isflowchart", true);
        sub(r, null).set("subbiznode", node("35"));
        s = sub(r, null);
        s.set("subbiznode", node("12"));
        s.set("subisaudit", true);
        PdsFlowConfigNodeValidator v = new PdsFlowConfigNodeValidator();
        String forbid = "节点，不允许配置为寻源流程的关键业务节点或附属业务节点。";
        String chart = "节点，请勿勾选“需要审核”或“在流程图中显示”。";
        // Findings run in row then sub-row order, one per line. Node 12 with only subisflowchart
        // under src_project is not reported, but node 12 with subisaudit under src_x is.
        assertEquals("流程F1：“09 N09”" + forbid + "\n流程F1：“04 N04”" + chart + "\n流程F1：“13 N13”" + chart
                + "\n流程F1：“35 N35”" + forbid + "\n流程F1：“12 N12”" + chart, msg(v));
        // With issupplier set, none of these findings is reported.
        bill.set("issupplier", true);
        assertNull(msg(v));
    }

    @Test
    void quoteValidatorNeedsOneSubTenderOrQuoteNodeUnlessQuickPurchase() {
        PdsFlowConfigQuoteValidator v = new PdsFlowConfigQuoteValidator();
        // An empty flow fails; source class C011403, or source type C010410, each remove the
        // requirement.
        assertEquals("流程F1：寻源方式类型不是“快速采购（线下）”时，必须配置投标或报价节点。", msg(v));
        setNumber("sourceclass", "C011403");
        assertNull(msg(v));
        setNumber("sourceclass", "C011401");
        setNumber("sourcetype", "C010410");
        assertNull(msg(v));
        setNumber("sourcetype", "C010401");
        DynamicObject r = row("src_project");
        // One quote sub-node is enough and adding a tender one breaks the pair rule; a tender
        // bizobject on a main row then replaces that message.
        sub(r, "tnd_quotebill");
        assertNull(msg(v));
        sub(r, "tnd_tenderbill");
        assertEquals("流程F1：投标节点、报价节点不能同时配置。", msg(v));
        row("tnd_tenderbill");
        assertEquals("流程F1：投标或报价节点不能配置到主节点。", msg(v));
    }

    @Test
    void quoteValidatorNeedsBidDocComponentInProjectOrBidDocTemplateForTender() {
        DynamicObject comp = tpl("T1", false, false, "src_biddoc_src");
        row("src_bidopen").set("template", comp);
        DynamicObject r = row("src_project");
        r.set("template", tpl("T2", false, false, "src_biddoc"));
        sub(r, "tnd_tenderbill");
        PdsFlowConfigQuoteValidator v = new PdsFlowConfigQuoteValidator();
        // The project row's T2 lacks the src_biddoc_src component and the src_bidopen row does not
        // count, so the tender node is reported; T1 on a src_biddoc sub-node satisfies it.
        assertEquals("流程F1：当寻源流程中包含“投标”节点时，请在“项目启动”或“标书编制”节点对应的组件模板中配置“采购方招标文件”组件。",
                msg(v));
        sub(r, "src_biddoc").set("subtemplate", comp);
        assertNull(msg(v));
    }

    @Test
    void inviteLetterValidatorChecksOpenTenderThenAutoInviteThenInviteNode() {
        bill.set("tendertype", "2");
        bill.set("isneedinvite", true);
        DynamicObject p = param("src_bidpublish_audit", "1");
        sub(row("src_project"), "src_notifysupplier");
        PdsFlowConfigInviteLetterValidator v = new PdsFlowConfigInviteLetterValidator();
        // Only the first finding is returned, in this order under tendertype 2: the invite flag,
        // then parameter value 1, then the notify node; value 0 does not count as on.
        assertEquals("流程F1：招标方式为公开招标时，不允许勾选“需要发送邀请函”。", msg(v));
        bill.set("isneedinvite", false);
        assertEquals("流程F1：招标方式为公开招标时，不允许设置自动发送邀请函参数。", msg(v));
        p.set("paramvalue", "0");
        assertEquals("流程F1：招标方式为公开招标时，不允许配置发邀请函节点。", msg(v));
        bill.set("tendertype", "1");
        assertNull(msg(v));
        p.set("paramvalue", "true");
        // Value true also counts as on, and under tendertype 1 the parameter then needs the invite
        // flag.
        assertEquals("流程参数配置了自动发送邀请函，请勾选 “需要发送邀请函”。", msg(v));
        bill.set("isneedinvite", true);
        assertEquals("流程F1：需要发送邀请函控制参数和发邀请函节点不能同时配置。", msg(v));
        // Clearing entrynode removes the notify node, and the flag with the parameter alone then
        // passes.
        bill.getDynamicObjectCollection("entrynode").clear();
        assertNull(msg(v));
    }

    @Test
    void autoNotifyValidatorRejectsResultNoticeNodeWhenResultParamIsOn() {
        sub(row("src_project"), "src_winnotifysupplier");
        DynamicObject p = param("src_project_audit", "1");
        PdsFlowConfigAutoNotifyValidator v = new PdsFlowConfigAutoNotifyValidator();
        assertNull(msg(v));
        // Only the parameter numbered src_contract_audit turns the check on; src_project_audit
        // with the same value does not.
        p.set("parameter", basedata(2L, "src_contract_audit"));
        assertEquals("流程参数配置了自动发送结果通知，请勿再配置“发结果通知”节点。", msg(v));
    }

    @Test
    void noticeValidatorRejectsBothResultNoticeNodes() {
        DynamicObject r = row("src_publishwinnotice");
        // Two src_publishwinnotice rows alone pass; a src_winnotifysupplier sub-node makes both
        // kinds present.
        row("src_publishwinnotice");
        PdsFlowConfigNoticeValidator v = new PdsFlowConfigNoticeValidator();
        assertNull(msg(v));
        sub(r, "src_winnotifysupplier");
        assertEquals("流程F1：当前存在重复配置的结果通知节点，请从“结果公示”和“发结果通知”中选择一个配置。", msg(v));
    }

    @Test
    void inviteSupValidatorRejectsInviteSupplierNodeForQuickPurchase() {
        sub(row("src_project"), "src_invitesupplier");
        setNumber("sourceclass", "C011401");
        PdsFlowConfigInviteSupValidator v = new PdsFlowConfigInviteSupValidator();
        assertNull(msg(v));
        // Source class C011401 passes and C011404 is rejected.
        setNumber("sourceclass", "C011404");
        assertEquals("流程F1：寻源方式类型是“快速采购（线下）”时，不允许配置邀请供应商节点。", msg(v));
    }

    @Test
    void createBizIndexValidatorRejectsBothParameters() {
        param("isCreateBizIndexByQuoteBill", "1");
        PdsFlowConfigCreateBizIndexValidator v = new PdsFlowConfigCreateBizIndexValidator();
        assertNull(msg(v));
        // Presence alone triggers the error, since the second parameter's value is 0.
        param("isPushBizScoreTaskByPurlist", "0");
        assertEquals("请勿同时配置参数：isCreateBizIndexByQuoteBill、isPushBizScoreTaskByPurlist。", msg(v));
    }

    @Test
    void nodeTplValidatorNumbersRowsWithoutBusinessObject() {
        DynamicObject r = row("src_project");
        sub(r, "src_biddoc");
        sub(r, null);
        sub(row(null), null);
        // Each main row is reported before its sub-rows, and sub-row numbers restart under every
        // main row, so the null main row's sub-row is again row 1.
        assertEquals("请填写“业务对象”：“附属业务节点”第2行。\n请填写“业务对象”：“关键业务节点”第2行。\n"
                + "请填写“业务对象”：“附属业务节点”第1行。", msg(new PdsFlowConfigNodeTplValidator()));
    }

    @Test
    void nodeTplValidatorChecksPurListFlagsBeforeAndAfterBidOpening() {
        DynamicObject attach = tpl("T1", true, false, null);
        DynamicObject r = row("src_project");
        r.set("biznode", node("01"));
        r.set("template", attach);
        r = row("src_x");
        r.set("biznode", node("15"));
        r.set("template", attach);
        DynamicObject s = sub(r, "src_y");
        s.set("subbiznode", node("19"));
        s.set("subtemplate", tpl("T2", false, true, null));
        s = sub(r, "src_z");
        s.set("subbiznode", node("99"));
        s.set("subtemplate", attach);
        s = sub(r, "src_w");
        s.set("subbiznode", node("42"));
        s.set("subtemplate", tpl("T3", false, false, null));
        PdsFlowConfigNodeTplValidator v = new PdsFlowConfigNodeTplValidator();
        // The before-opening finding for T1 comes first and is the same under both source classes;
        // only the after-opening finding changes, naming T2 by default and T1 under C011402.
        String before = "流程F1：开标前节点对应的组件模板，不允许勾选“是否附加采购清单组件”（组件模板：T1NT1）。\n流程F1：寻源方式类型";
        assertEquals(before + "不是“快速采购（线下）”时，开标后的节点对应的组件模板必须勾选“是否附加采购清单组件”（组件模板：T2NT2）。",
                msg(v));
        setNumber("sourceclass", "C011402");
        assertEquals(before + "是“快速采购（线下）”时，开标后的节点对应的组件模板必须勾选“是否创建采购清单组件”（组件模板：T1NT1）。",
                msg(v));
    }
}
