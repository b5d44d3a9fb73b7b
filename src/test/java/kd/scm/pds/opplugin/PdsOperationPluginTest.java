/*
 * JUnit tests that drive operation plug-ins through OperationServiceHelper. Each test declares its
 * entities with the PdsTestHelper builders, binds a plug-in to operation keys, creates records,
 * runs operations and checks stored state by reloading. They cover removal of component rows on
 * delete, user and time stamping, mobile audit on change components, conform-scheme copies,
 * dropping pooled instances when an automation record is saved, and filling default values.
 */
package kd.scm.pds.opplugin;

import static kd.scm.pds.opplugin.PdsTestHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.pds.common.entity.PdsObjectPools;

public class PdsOperationPluginTest {

    private static final String CONFIG = "pds_validatorconfig";
    private static final String EXT = "pds_extplugin";
    private static final String CONFORM = "kd.scm.pds.common.conform.";

    /**
     * Binds one plug-in class to each listed operation key of the entity, so executing that
     * operation on the entity runs the plug-in.
     */
    private static void bind(String entity, Class<? extends AbstractOperationServicePlugIn> plugIn, String... ops) {
        for (String op : ops) {
            OperationServiceHelper.registerPlugIn(entity, op, plugIn);
        }
    }

    /**
     * Reloads from storage so assertions see what the operation saved; a deleted record gives
     * null.
     */
    private static DynamicObject load(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    /**
     * Loads only the id field of records whose field equals the value; the tests mostly count the
     * result.
     */
    private static DynamicObject[] find(String entity, String field, Object value) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter(field, "=", value).toArray());
    }

    /**
     * Saves a component row with an explicit id or parentid; parentid is stored as text, as the
     * example host also stores it.
     */
    private static DynamicObject row(String entity, Object id, Object parentId) {
        DynamicObject row = newBill(entity);
        row.set("id", id);
        row.set("parentid", parentId == null ? null : parentId.toString());
        return save(row);
    }

    /**
     * A template bill with one row in the given entry, whose tmp_bizobject references a record
     * built from the component entity name.
     */
    private static DynamicObject tplBill(String entry, String comp) {
        DynamicObject bill = newBill("pds_tplbill");
        bill.getDynamicObjectCollection(entry).addNew().set("tmp_bizobject", basedata(comp, comp));
        return save(bill);
    }

    /**
     * Sets the status and, when a parent is given, links to the parent by its key as text, then
     * saves.
     */
    private static DynamicObject status(DynamicObject bill, String status, DynamicObject parent) {
        bill.set("billstatus", status);
        if (parent != null) {
            bill.set("parentid", parent.getPkValue().toString());
        }
        return save(bill);
    }

    private static String status(DynamicObject bill) {
        return load(bill).getString("billstatus");
    }

    /**
     * Saved through the save operation rather than a direct save, so any plug-in bound to save on
     * pds_conformscheme runs.
     */
    private static DynamicObject scheme(String bizObject) {
        DynamicObject scheme = newBill("pds_conformscheme");
        scheme.set("bizobject", basedata(bizObject.length(), bizObject));
        scheme.set("operation", "submit");
        run("save", scheme);
        return scheme;
    }

    /**
     * Returns the pooled object for the key, creating a plain Object when none is pooled;
     * comparing identities tells whether the key was dropped in between.
     */
    private static Object pool(String key) {
        return PdsObjectPools.getInstance(key, Object::new);
    }

    @Test
    public void deleteRemovesComponentRowsOfDeletedBills() {
        entity("pds_compa", field("parentid", "上级"));
        entity("pds_compb", field("parentid", "上级"));
        entity("pds_tplbill", entry("tmp_template", "模板", ref("tmp_bizobject", "bos_entityobject")),
                entry("tplentry", "模板", ref("tmp_bizobject", "bos_entityobject")));
        bind("pds_tplbill", PdsBillCompTplDeleteOp.class, "delete");
        // b1 uses tmp_template and b2 uses tplentry, so both template entries must be read for the
        // delete to find their components.
        DynamicObject b1 = tplBill("tmp_template", "pds_compa");
        DynamicObject b2 = tplBill("tplentry", "pds_compb");
        DynamicObject kept = tplBill("tmp_template", "pds_compa");
        // pds_compa rows point to their bill through parentid, while the pds_compb row shares its
        // bill's key as its own id.
        DynamicObject byParent = row("pds_compa", null, b1.getPkValue());
        DynamicObject byId = row("pds_compb", b2.getPkValue(), null);
        DynamicObject other = row("pds_compa", null, kept.getPkValue());
        // Both bills are deleted in one batch. Only the rows that point to them go, and kept, with
        // its own row, stays.
        run("delete", b1, b2);
        assertNull(load(byParent));
        assertNull(load(byId));
        assertNotNull(load(other));
        assertNotNull(load(kept));
    }

    @Test
    public void billOperationsStampCurrentUserAndTime() {
        entity("pds_opbill");
        String[] ops = {"save", "submit", "unsubmit", "audit", "unaudit"};
        bind("pds_opbill", PdsBillOpDateAndUserHandler.class, ops);
        DynamicObject bill = newBill("pds_opbill");
        RequestContext.get().setCurrUserId(10L);
        run("save", bill);
        // After save the stored bill holds exactly one value, so save adds no stamp fields.
        assertEquals(1, load(bill).getValues().size());
        String[] users = {"submitter", "unsubmitter", "auditor", "unauditor"};
        // Each later operation runs under its own user, 11 to 14. Operation i+1 writes users[i]
        // and a date named after the operation: submit writes submitter and submitdate.
        for (int i = 0; i < users.length; i++) {
            RequestContext.get().setCurrUserId(11L + i);
            Date before = new Date();
            run(ops[i + 1], bill);
            DynamicObject got = load(bill);
            Date date = got.getDate(ops[i + 1] + "date");
            assertEquals(11L + i, got.getLong(users[i]));
            // The stamp must fall between the times taken just before and just after the run.
            assertFalse(date.before(before) || date.after(new Date()));
        }
        // After all four steps submitter is still 11, so later operations leave the other
        // operations' stamps alone.
        assertEquals(11L, load(bill).getLong("submitter"));
    }

    @Test
    public void mobileOperationsRunOnSubmittedParentOnly() {
        entity("pds_chgcomp");
        entity("src_bidchange");
        bind("pds_chgcomp", PdsChgCompMobileOpTpl.class, "unsubmit2", "audit2");
        DynamicObject p1 = status(newBill("src_bidchange"), "B", null);
        DynamicObject p2 = status(newBill("src_bidchange"), "C", null);
        DynamicObject open = status(newBill("pds_chgcomp"), "A", p1);
        DynamicObject c1 = status(newBill("pds_chgcomp"), "B", p1);
        DynamicObject c2 = status(newBill("pds_chgcomp"), "B", p2);
        // One unsubmitted component (open, status A) in the batch fails the whole batch with this
        // message, and p1 stays B.
        OperationResult result = run("audit2", c1, open);
        assertFalse(result.isSuccess());
        assertEquals("已提交的单据才允许进行此操作。", result.getMessage());
        assertEquals("B", status(p1));
        // unsubmit2 succeeds but leaves a parent in status C unchanged.
        assertTrue(run("unsubmit2", c2).isSuccess());
        assertEquals("C", status(p2));
        status(p2, "A", null);
        // With p2 reset to A, audit2 leaves it at A.
        run("audit2", c2);
        assertEquals("A", status(p2));
        // unsubmit2 on a component whose parent is B moves the parent to A.
        run("unsubmit2", c1);
        assertEquals("A", status(p1));
        status(p1, "B", null);
        // After p1 is set back to B, audit2 moves it to C.
        run("audit2", c1);
        assertEquals("C", status(p1));
    }

    @Test
    public void conformSchemeSaveCreatesCopiesOnceAndDeleteRemovesThem() {
        entity(CONFIG, ref("bizobject", "bos_entityobject"));
        entity(EXT);
        entity("pds_conformscheme", ref("bizobject", "bos_entityobject"));
        bind("pds_conformscheme", PdsConformSchmeSaveOp.class, "save", "delete");
        DynamicObject scheme = scheme("xx_bill");
        // A second save of the same scheme; the counts below show the copies exist once, not once
        // per save.
        run("save", scheme);
        // Two validator configs with issyspreset 0 are expected, the control validator and its
        // warning variant, and the second is numbered pds_validatorconfig-000002.
        DynamicObject[] configs = find(CONFIG, "issyspreset", "0");
        assertEquals(2, configs.length);
        assertEquals(CONFORM + "PdsConformControlValidator", configs[0].getString("pluginname"));
        assertEquals(CONFORM + "PdsConformControlValidatorWarning", configs[1].getString("pluginname"));
        assertEquals("pds_validatorconfig-000002", configs[1].getString("number"));
        for (DynamicObject config : configs) {
            assertEquals("xx_bill", config.getString("bizobject"));
            assertEquals("submit", config.getString("operation"));
        }
        // One extension plug-in record is expected, numbered as the business object followed by
        // _conformcheck.
        DynamicObject[] plugins = find(EXT, "issyspreset", "0");
        assertEquals(1, plugins.length);
        assertEquals("xx_bill_conformcheck", plugins[0].getString("number"));
        assertEquals(CONFORM + "PdsConformControlCheckOp", plugins[0].getString("pluginname"));
        // A scheme for yy_bill and preset records for xx_bill with issyspreset 1 are added before
        // the delete.
        scheme("yy_bill");
        DynamicObject preset = newBill(CONFIG);
        preset.set("bizobject", "xx_bill");
        preset.set("operation", "submit");
        preset.set("pluginname", CONFORM + "PdsConformControlValidator");
        preset.set("issyspreset", "1");
        save(preset);
        DynamicObject presetExt = newBill(EXT);
        presetExt.set("number", "xx_bill_conformcheck");
        presetExt.set("pluginname", CONFORM + "PdsConformControlCheckOp");
        presetExt.set("issyspreset", "1");
        save(presetExt);
        // After deleting the xx_bill scheme, yy_bill's two configs and one extension record are
        // the only records with issyspreset 0; the last two checks fix the preset counts at 3
        // configs and 2 extension records.
        run("delete", scheme);
        assertEquals(2, find(CONFIG, "bizobject", "yy_bill").length);
        assertEquals(2, find(CONFIG, "issyspreset", "0").length);
        assertEquals("yy_bill_conformcheck", find(EXT, "issyspreset", "0")[0].getString("number"));
        assertEquals(1, find(EXT, "issyspreset", "0").length);
        assertEquals(3, find(CONFIG, "issyspreset", "1").length);
        assertEquals(2, find(EXT, "issyspreset", "1").length);
        // Another scheme of yy_bill remains after each delete: same operation, then another one.
        DynamicObject other = scheme("yy_bill");
        // Deleting a second yy_bill scheme with the same operation leaves the first scheme's
        // submit copies in place.
        run("delete", other);
        other.set("operation", "audit");
        run("save", other);
        // Saving the scheme again with audit adds two yy_bill configs for that operation.
        assertEquals(4, find(CONFIG, "bizobject", "yy_bill").length);
        run("delete", other);
        // Deleting the audit scheme removes only its own two copies, leaving the first scheme's
        // two configs and its single extension record.
        assertEquals(2, find(CONFIG, "bizobject", "yy_bill").length);
        assertEquals(1, find(EXT, "issyspreset", "0").length);
    }

    @Test
    public void savingAutomationRecordDropsPooledInstancesUnderOldAndNewKeys() {
        entity(EXT);
        bind(EXT, PdsExtPluginClearPoolOp.class, "save");
        DynamicObject rec = newBill(EXT);
        rec.set("number", "n1");
        rec.set("pluginname", "p.Old");
        save(rec);
        String[] keys = {"pds_extplugin|n1", "p.Old", "pds_extplugin_p.New_n2", "pds_extplugin|" + rec.getPkValue(),
                "pds_extplugin|n3"};
        Object[] pooled = new Object[keys.length];
        for (int i = 0; i < keys.length; i++) {
            pooled[i] = pool(keys[i]);
        }
        rec.set("number", "n2");
        rec.set("pluginname", "p.New");
        run("save", rec);
        for (int i = 0; i < keys.length; i++) {
            // Only key n3 keeps its instance. The old number key, the old plugin name, the new
            // name-and-number key and the key by id were all dropped by the save, so pool now
            // builds new objects for them.
            assertEquals(i == 4, pooled[i] == pool(keys[i]), keys[i]);
        }
    }

    @Test
    public void saveAndSubmitFillEmptyFieldsFromSelectedDefaultConfig() {
        entity("pds_dvconfig", entry("entryentity", "默认值", field("fieldkey", "字段"), field("defaultvalue", "默认值")));
        entity("pds_dvnone", field("title", "标题"));
        entity("pds_dvbill", ref("defaultvalueconfig", "pds_dvconfig"), field("title", "标题"), field("remark", "备注"));
        bind("pds_dvbill", PdsHasSetDefaultValueSaveOp.class, "save", "submit", "audit");
        bind("pds_dvnone", PdsHasSetDefaultValueSaveOp.class, "save");
        DynamicObject config = newBill("pds_dvconfig");
        for (String key : new String[]{"title", "remark"}) {
            DynamicObject row = config.getDynamicObjectCollection("entryentity").addNew();
            row.set("fieldkey", key);
            row.set("defaultvalue", "默认" + key);
        }
        save(config);
        DynamicObject bill = newBill("pds_dvbill");
        bill.set("defaultvalueconfig", config);
        bill.set("title", "");
        bill.set("remark", "mine");
        save(bill);
        // audit is bound but leaves the blank title as it was; only save and submit fill defaults.
        run("audit", bill);
        assertEquals("", load(bill).getString("title"));
        run("submit", bill);
        // submit fills the blank title from the config and keeps the filled remark.
        assertEquals("默认title", load(bill).getString("title"));
        assertEquals("mine", load(bill).getString("remark"));
        // A null title counts as empty too, so save fills it.
        bill.set("title", null);
        run("save", bill);
        assertEquals("默认title", load(bill).getString("title"));
        // pds_dvnone declares no defaultvalueconfig field, and its title stays null after save.
        DynamicObject none = newBill("pds_dvnone");
        none.set("defaultvalueconfig", config);
        run("save", none);
        assertNull(load(none).get("title"));
    }
}
