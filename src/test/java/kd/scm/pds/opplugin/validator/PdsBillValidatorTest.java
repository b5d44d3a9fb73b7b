/*
 * Checks validators for component templates, invitation deadlines, supplier sending, control
 * schemes, bid changes and cost detail entries. declare registers every entity before each test,
 * and that also empties the store, so records saved in one test never reach another. The three
 * cost detail entities each get an entryentity with price and taxprice. Each helper builds the
 * record under test and saves what the validator will query. Tests then assert on the returned
 * SrcValidatorData through fails or isSucced.
 */
package kd.scm.pds.opplugin.validator;

import static kd.scm.pds.opplugin.PdsTestHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pds.common.validator.SrcValidatorData;

class PdsBillValidatorTest {

    private static final String EMPTY = "成本明细分录不允许为空，请输入数据。";
    /**
     * The format arguments are the flow number, 是 or 不是, and the flag the template must have.
     */
    private static final String AFTER = "组件模板T1模板：关联寻源流程“%s”的寻源方式类型%s“快速采购（线下）”，并且组件模板的应用节点在开标后，必须勾选“%s”。";
    /**
     * A fixed moment in the past; the invitation message prints it to the second.
     */
    private static final Date PAST = Timestamp.valueOf("2020-01-02 03:04:05");

    @BeforeEach
    void declare() {
        for (String name : new String[]{"pds_comptpl", "pds_flowconfig", "src_project", "src_bidopen",
            "src_conformscheme", "src_bidchange", "pds_validatorconfig"}) {
            entity(name);
        }
        for (int i = 1; i <= 3; i++) {
            entity("pds_costdetailcomp" + i, entry("entryentity", "成本明细", field("price", "单价"), field("taxprice", "含税单价")));
        }
    }

    private static void fails(String message, SrcValidatorData data) {
        assertFalse(data.isSucced());
        // The message is compared whole, so the text and order of all joined findings must match
        // exactly.
        assertEquals(message, data.getMessage());
    }

    private static DynamicObject row(DynamicObject obj, String entry, String field, Object value) {
        DynamicObject row = obj.getDynamicObjectCollection(entry).addNew();
        row.set(field, value);
        return row;
    }

    private static void flow(String number, String sourceClass, long tpl, long subTpl) {
        DynamicObject flow = newBill("pds_flowconfig");
        flow.set("number", number);
        flow.set("sourceclass", basedata(1L, sourceClass));
        // One flow whose single node uses tpl and whose single sub-node uses subTpl; the validator
        // finds a flow through either, as F1 with sub-node template 5 shows.
        row(row(flow, "entrynode", "template", tpl), "subentrynode", "subtemplate", subTpl);
        save(flow);
    }

    private static SrcValidatorData checkTemplate(String node, boolean attach, boolean add) {
        DynamicObject tpl = newBill("pds_comptpl");
        // Id 5 is the template id the flows refer to; node number and both flags vary per test.
        tpl.set("id", 5L);
        tpl.set("number", "T1");
        tpl.set("name", "模板");
        tpl.set("biznode", basedata(1L, node));
        tpl.set("isattachpurlist", attach);
        tpl.set("isaddpurlist", add);
        return validate(new PdsTplConfigRefFlowValidator(), tpl);
    }

    @Test
    void tplConfigRejectsAttachedPurListBeforeBidOpening() {
        flow("F1", "C02", 5L, 0L);
        flow("F2", "C02", 6L, 0L);
        // Only F1 refers to template 5, so only F1 is named; the message shows node 01 is judged
        // as before opening, where attach must be off.
        fails("组件模板T1模板：应用节点在开标前，不允许勾选“是否附加采购清单组件”（关联寻源流程：F1）。", checkTemplate("01", true, false));
    }

    @Test
    void tplConfigAfterBidOpeningRequiresFlagBySourceClass() {
        flow("F1", "C011403", 9L, 5L);
        flow("F2", "C011402", 5L, 0L);
        flow("F3", "C02", 5L, 0L);
        // Findings for several flows are joined with a newline in flow order. F1 matches only
        // through its sub-node. F1 and F2 both demand the create flag, while F3 demands the attach
        // flag.
        fails(String.format(AFTER, "F1", "是", "是否创建采购清单组件") + "\n" + String.format(AFTER, "F2", "是", "是否创建采购清单组件"),
            checkTemplate("15", true, false));
        fails(String.format(AFTER, "F3", "不是", "是否附加采购清单组件"), checkTemplate("42", false, true));
        // Neither rule fires for node 16 with no flags or node 04 with attach on.
        assertTrue(checkTemplate("16", false, false).isSucced());
        assertTrue(checkTemplate("04", true, false).isSucced());
    }

    private static SrcValidatorData checkInvitation(String srcBillType, Date stopBidDate) {
        DynamicObject project = newBill("src_project");
        project.set("stopbiddate", stopBidDate);
        DynamicObject bill = newBill("src_bidopen");
        bill.set("srcbilltype", srcBillType);
        // The project is saved first so the validator can load it through the reference.
        bill.set("project", save(project));
        return validate(new PdsMessageStopBidDateValidator(), bill);
    }

    @Test
    void stopBidDateBlocksInvitationAfterDeadline() {
        fails("投标截止时间(2020-01-02 03:04:05)已过，不允许发送邀请函。", checkInvitation("src_project", PAST));
    }

    @Test
    void stopBidDateChecksOnlyProjectAndPublishBillsWithPastDeadline() {
        // Only src_project and src_bidpublish source bill types are checked; src_bidassess passes
        // even with a past deadline.
        assertFalse(checkInvitation("src_bidpublish", PAST).isSucced());
        assertTrue(checkInvitation("src_bidassess", PAST).isSucced());
        // A deadline one day (86400000 ms) ahead passes, and a missing deadline passes too.
        assertTrue(checkInvitation("src_project", new Date(System.currentTimeMillis() + 86400000L)).isSucced());
        assertTrue(checkInvitation("src_project", null).isSucced());
    }

    @Test
    void sendSupRequiresAMarkedSupplierRow() {
        String message = "请至少选择一家供应商勾选发送(代理投标默认不发送)，否则无法提交。如果本流程不需要此校验控制，"
            + "可将此数据校验插件(SYS113-通知供应商-发送供应商数量校验)的“排除的寻源流程”中添加本流程。";
        PdsMessageSendSupValidator validator = new PdsMessageSendSupValidator();
        DynamicObject bill = newBill("src_bidopen");
        // No rows and a row with issend false both fail; one row with issend true is enough.
        fails(message, validate(validator, bill));
        row(bill, "supplierentry", "issend", false);
        fails(message, validate(validator, bill));
        row(bill, "supplierentry", "issend", true);
        assertTrue(validate(validator, bill).isSucced());
    }

    private static DynamicObject scheme(String number, String enable, long purorg) {
        DynamicObject scheme = newBill("src_conformscheme");
        scheme.set("number", number);
        scheme.set("name", number);
        scheme.set("bizobject", basedata("bd", "bd"));
        scheme.set("operation", "save");
        scheme.set("enable", enable);
        addRefs(scheme, "sourcetype", 1L);
        addRefs(scheme, "srctype", 2L);
        addRefs(scheme, "purorg", purorg);
        addRefs(scheme, "biztypescope", 3L);
        // Scope is the four multi-reference fields, and only purorg varies in these tests.
        return scheme;
    }

    @Test
    void conformSchemeRejectsEnabledDuplicate() {
        save(scheme("S1", "1", 1L));
        // S1 and S2 match in object, operation and scope and are both enabled, so S2 is rejected
        // with S1 named as number__name.
        fails("存在业务对象、业务操作、适用范围均一致的管控方案：S1__S1，不允许保存。",
            validate(new PdsConformSchemeRepeatValidator(), scheme("S2", "1", 1L)));
    }

    @Test
    void conformSchemeIgnoresItselfDisabledAndOtherScopes() {
        PdsConformSchemeRepeatValidator validator = new PdsConformSchemeRepeatValidator();
        DynamicObject own = save(scheme("S1", "1", 1L));
        save(scheme("S3", "0", 2L));
        // The saved S1 does not match itself, and S2 with purorg 2 meets only the disabled S3,
        // which does not count.
        assertTrue(validate(validator, own).isSucced());
        assertTrue(validate(validator, scheme("S2", "1", 2L)).isSucced());
    }

    private static SrcValidatorData checkChanging(DynamicObject bill, long chgType) {
        DynamicObject config = newBill("pds_validatorconfig");
        addRefs(config, "controlchgtype", chgType);
        SrcValidatorData data = new SrcValidatorData(bill);
        // The plugin id is the saved config's key; the validator loads that config to learn which
        // change templates are controlled.
        data.setPluginId(String.valueOf(save(config).getPkValue()));
        new PdsBidChangingValidator().validate(data);
        return data;
    }

    private static void change(Object project, long template, String status) {
        DynamicObject change = newBill("src_bidchange");
        change.set("project", project);
        // The template name is the text the blocking message reports.
        change.set("template", basedata(template, "延期变更"));
        change.set("billstatus", status);
        save(change);
    }

    @Test
    void bidChangingBlocksProjectWithOpenControlledChange() {
        DynamicObject project = save(newBill("src_project"));
        change(project.getPkValue(), 7L, "A");
        // Validating the project itself, a change with billstatus A under controlled template 7
        // blocks it.
        fails("当前项目正在进行：延期变更，不允许操作。", checkChanging(project, 7L));
    }

    @Test
    void bidChangingCountsSavedOrSubmittedControlledChangesOfBillProject() {
        DynamicObject project = save(newBill("src_project"));
        DynamicObject bill = newBill("src_bidopen");
        bill.set("project", project);
        change(project.getPkValue(), 7L, "C");
        change(project.getPkValue(), 8L, "B");
        change(9L, 7L, "B");
        // For a bill, its project is used. The C change is ignored and the change for project 9
        // belongs elsewhere, so only the own-project B change under template 8 blocks, and only
        // when 8 is controlled.
        assertTrue(checkChanging(bill, 7L).isSucced());
        assertFalse(checkChanging(bill, 8L).isSucced());
    }

    private static DynamicObject costBill(String entity, String taxtype, String field, Object... prices) {
        DynamicObject bill = newBill(entity);
        bill.set("origin", "2");
        bill.set("taxtype", taxtype);
        for (Object price : prices) {
            // Each row gets a description, because a later test shows that a blank description
            // brings back the empty-entry message.
            row(bill, "entryentity", field, price).set("description", "d");
        }
        return bill;
    }

    @Test
    void costDetail1ReportsZeroPriceRows() {
        // Tax type 1 checks taxprice; rows are numbered from 1 and every finding ends with a
        // newline.
        fails("第2行：含税单价不能为0。\n第3行：含税单价不能为0。\n",
            validate(new PdsCostDetailCompValidator1(), costBill("pds_costdetailcomp1", "1", "taxprice", 5, 0, 0)));
    }

    @Test
    void costDetail1RequiresRowsAndChecksPriceByTaxTypeSkippingParentRows() {
        PdsCostDetailCompValidator1 validator = new PdsCostDetailCompValidator1();
        fails(EMPTY, validate(validator, costBill("pds_costdetailcomp1", "1", "taxprice")));
        // Tax type 2 checks price, and origin 1 skips the price check.
        DynamicObject bill = costBill("pds_costdetailcomp1", "2", "price", 0, 3);
        fails("第1行：单价不能为0。\n", validate(validator, bill));
        bill.set("origin", "1");
        assertTrue(validate(validator, bill).isSucced());
        // Blanking one row's description brings the empty-entry message back even under origin 1.
        bill.getDynamicObjectCollection("entryentity").get(0).set("description", " ");
        fails(EMPTY, validate(validator, bill));
        bill = costBill("pds_costdetailcomp3", "1", "taxprice", 0, 0);
        // Row 1 has childcount 2 and its zero price is not reported, so only row 2 is; the same
        // validator also accepts pds_costdetailcomp3.
        bill.getDynamicObjectCollection("entryentity").get(0).set("childcount", 2);
        fails("第2行：含税单价不能为0。\n", validate(validator, bill));
    }

    @Test
    void costDetail2ReportsZeroSubRowPricesPerParent() {
        DynamicObject bill = costBill("pds_costdetailcomp2", "2", "price", 1, 1);
        DynamicObjectCollection parents = bill.getDynamicObjectCollection("entryentity");
        row(parents.get(0), "subentryentity", "subprice", 4);
        row(parents.get(0), "subentryentity", "subprice", 0);
        row(parents.get(1), "subentryentity", "subprice", 0);
        // Sub-rows are numbered within their parent: the second sub-row of row 1 and the first of
        // row 2.
        fails("第1行第2子行：单价不能为0。\n第2行第1子行：单价不能为0。\n", validate(new PdsCostDetailCompValidator2(), bill));
    }

    @Test
    void costDetail2RequiresRowsAndChecksSubTaxPriceOnlyForOriginTwo() {
        PdsCostDetailCompValidator2 validator = new PdsCostDetailCompValidator2();
        fails(EMPTY, validate(validator, costBill("pds_costdetailcomp2", "1", "taxprice")));
        DynamicObject bill = costBill("pds_costdetailcomp2", "1", "taxprice", 1);
        // Under origin 2 and tax type 1 the sub-row taxprice is checked; origin 1 skips it.
        row(bill.getDynamicObjectCollection("entryentity").get(0), "subentryentity", "subtaxprice", 0);
        fails("第1行第1子行：含税单价不能为0。\n", validate(validator, bill));
        bill.set("origin", "1");
        assertTrue(validate(validator, bill).isSucced());
    }
}
