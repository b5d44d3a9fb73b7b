/*
 * Checks four data-source validators. The config validator resolves mapped source fields against
 * registered metadata. The save validator checks the field, match and attachment JSON of each
 * entry row. The edit-key validator compares the current record with the parent form's rows. The
 * enable validator compares a candidate with saved records. Rows made by bill carry targetname T,
 * so messages start with 【T】; a row with targetkey K is labelled 【K】, and one with neither is
 * labelled by its row number, such as 【#2】. JSON is written with single quotes, and bill swaps
 * them for double quotes.
 */
package kd.scm.pds.opplugin.datasource;

import static kd.scm.pds.opplugin.PdsTestHelper.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.form.FormView;
import kd.scm.pds.common.validator.SrcValidatorData;

import org.junit.jupiter.api.Test;

class PdsDataSourceValidatorTest {

    private static final PdsDataSourceConfigValidator CFG = new PdsDataSourceConfigValidator();
    /**
     * Prefix of every message about the source field of mapping row 1 in the 【T】 row.
     */
    private static final String ROW = "【T】字段映射第 1 行的「数据源字段」";

    private static String result(SrcValidatorData d) {
        // Success maps to the empty string, so assertEquals against "" means the validator passed.
        return d.isSucced() ? "" : d.getMessage();
    }

    /** A bill of one entry row (target T, targettype 1, valuetype 1) with these column values. */
    private static DynamicObject bill(String entryType, String... cols) {
        DynamicObject b = newBill("dsc_cfg");
        b.set("entrytype", entryType);
        DynamicObject row = b.getDynamicObjectCollection("entryentity").addNew();
        row.set("targetname", "T");
        row.set("targettype", "1");
        row.set("valuetype", "1");
        // cols is read as key/value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // cols[i + 1]. The swap turns {'sourcefield':'a'} into {"sourcefield":"a"}.
        for (int i = 0; i < cols.length; i += 2) {
            row.set(cols[i], cols[i + 1].replace('\'', '"'));
        }
        return b;
    }

    private static String configResult(String src, String json) {
        // srcbizobject is given here as a plain entity name; another test sets a basedata record
        // whose number names the entity, and both forms are resolved.
        return result(validate(CFG, bill("", "srcbizobject", src, "field_json", json)));
    }

    private static String saveResult(String entryType, String col, String json) {
        return result(validate(new PdsDataSourceSaveValidator(), bill(entryType, col, json)));
    }

    private static String twice(String row) {
        // For example twice("{}") gives "[{},{}]", two equal mapping rows for the duplicate
        // checks.
        return "[" + row + "," + row + "]";
    }

    private static void meta() {
        // dsc_src holds plain fields, references to dsc_mat (which has a name field) and
        // dsc_noname (which has none), an entry with its own references, an entry with no table
        // name, and a broken entry. Metadata outlives the store resets that each entity call does,
        // so dsc_src stays resolvable after dsc_cfg is declared.
        entity("dsc_mat", field("name", "名称"));
        entity("dsc_noname", field("number", "编码"));
        entity("dsc_src", field("billno", "单号"), ref("supplier", "dsc_noname"), ref("project", "dsc_noname"),
                new ItemClassProp("item", "item", "dsc_noname"),
                entry("entryentity", "分录", field("qty", "数量"), ref("material", "dsc_mat"),
                        ref("vendor", "dsc_noname"), ref("project", "dsc_noname")),
                new EntryProp(new EntryType("noalias", "noalias", null)),
                new EntryProp(new EntryType("e3", "e3", "t_e3")) {
                    // The property answers lost while its entry type is named e3, so a path
                    // through lost cannot be mapped to any entry.
                    @Override
                    public String getName() {
                        return "lost";
                    }
                });
        entity("dsc_cfg");
    }

    @Test
    void configValidatorRejectsMissingSourceEntityOrField() {
        meta();
        // Row 1 names the undeclared dsc_none but has valuetype 2 and is not reported. Row 2 names
        // dsc_src through a basedata record, so only its second mapping row, nofield, is reported,
        // labelled #2 because that row has no targetname.
        DynamicObject b = bill("", "srcbizobject", "dsc_none", "valuetype", "2");
        DynamicObject row = b.getDynamicObjectCollection("entryentity").addNew();
        row.set("valuetype", "1");
        row.set("srcbizobject", basedata(1L, "dsc_src"));
        row.set("field_json", "[{\"sourcefield\":\"billno\"},{\"sourcefield\":\"nofield\"}]");
        assertEquals("【#2】字段映射第 2 行的「数据源字段」nofield 在业务对象「dsc_src」中不存在。", result(validate(CFG, b)));
        assertEquals("【T】数据源业务对象「dsc_late」在元数据中不存在，请检查配置。", configResult("dsc_late", "[]"));
        // An empty source entity passes even with an unknown field, so field checks run only when
        // an entity is named.
        assertEquals("", configResult("", "[{'sourcefield':'nofield'}]"));
        // Metadata is read when the validator runs, so declaring dsc_late after the failed check
        // makes the same config pass.
        entity("dsc_late");
        assertEquals("", configResult("dsc_late", "[]"));
    }

    @Test
    void configValidatorResolvesEntrySubFields() {
        meta();
        assertEquals(ROW + "lost.x 中的分录「lost」在业务对象「dsc_src」中无法解析。", configResult("dsc_src", "[{'sourcefield':'lost.x'}]"));
        assertEquals(ROW + "noalias.x 引用的分录「noalias」未配置物理表名，无法参与查询。",
                configResult("dsc_src", "[{'sourcefield':'noalias.x'}]"));
        // Each path fails at a different depth: x is not in the entry, x is not in the referenced
        // dsc_mat, and name is asked of the plain field qty; all three give the same message.
        for (String f : new String[]{"entryentity.x", "entryentity.material.x", "entryentity.qty.name"}) {
            assertEquals(ROW + f + " 在分录「entryentity」中不存在。", configResult("dsc_src", "[{'sourcefield':'" + f + "'}]"));
        }
    }

    @Test
    void configValidatorChecksBasedataFields() {
        meta();
        // srcfieldtype 8 is the value the message calls basedata type; it needs basedataentity,
        // and that entity must be declared.
        assertEquals("【T】字段映射第 1 行声明为「基础资料」类型，但未填写「基础资料标识（basedataentity）」。",
                configResult("dsc_src", "[{'sourcefield':'billno','srcfieldtype':'8'}]"));
        assertEquals("【T】字段映射第 1 行的「基础资料标识」dsc_none 在元数据中不存在。",
                configResult("dsc_src", "[{'sourcefield':'billno','srcfieldtype':'8','basedataentity':'dsc_none'}]"));
        for (String f : new String[]{"supplier", "entryentity.vendor"}) {
            // A reference to dsc_noname fails at top level and inside the entry alike, because the
            // referenced entity has no name property.
            assertEquals(ROW + f + " 引用基础资料「dsc_noname」无 name 属性，请为该字段指定「基础资料实体」或登记展示属性覆盖表。",
                    configResult("dsc_src", "[{'sourcefield':'" + f + "'}]"));
        }
        // All pass together: supplier names its basedataentity explicitly, material points to
        // dsc_mat, which has name, and noalias. with an empty sub-field is accepted although
        // noalias.x was rejected.
        assertEquals("", configResult("dsc_src", "[{'sourcefield':'supplier','srcfieldtype':'8','basedataentity':'dsc_noname'},"
                + "{'sourcefield':'project'},{'sourcefield':'item'},{'sourcefield':'entryentity.project'},"
                + "{'sourcefield':'entryentity.material'},{'sourcefield':'entryentity.material.name'},{'sourcefield':'noalias.'}]"));
    }

    /**
     * A null src or ext leaves that reference null; ids are wrapped in basedata records, so the
     * validator compares them by id.
     */
    private static DynamicObject key(DynamicObject o, Object id, String targetKey, Object src, Object ext) {
        o.set("id", id);
        o.set("targetkey", targetKey);
        o.set("srcbizobject", src == null ? null : basedata(src, null));
        o.set("extplugin", ext == null ? null : basedata(ext, null));
        return o;
    }

    private static String edit(DynamicObject parent, DynamicObject cur, Object editId) {
        // The inner view serves the parent's entry collections by name and the outer view wraps
        // it; the validator reads the sibling rows through it, and editEntryId names the row being
        // edited.
        FormView view = new FormView(new FormView(null, name -> parent.getDynamicObjectCollection(name)), null);
        view.getFormShowParameter().setCustomParam("editEntryId", editId);
        SrcValidatorData d = new SrcValidatorData(cur);
        d.setView(view);
        new PdsDataSourceEditBizKeyValidator().validate(d);
        return result(d);
    }

    @Test
    void editBizKeyRejectsRepeatedTargetSourceAndPlugin() {
        entity("dsc_ds");
        DynamicObject parent = newBill("dsc_ds");
        DynamicObjectCollection rows = parent.getDynamicObjectCollection("entryentity");
        key(rows.addNew(), 11L, "k", 1L, 2L);
        key(rows.addNew(), 12L, "k", 1L, null);
        String dup = "相同【主单据数据标识 + 数据源 + 扩展插件】的数据源已存在，请修改已有记录或调整当前组合。";
        DynamicObject cur = key(newBill("dsc_ds"), 0L, "k", 1L, 2L);
        // Row 11 is k/1/2, the same as the current key, so the combination is rejected when no row
        // is being edited or when the unknown id x is.
        assertEquals(dup, edit(parent, cur, null));
        assertEquals(dup, edit(parent, cur, "x"));
        // Editing row 11, given as the string "11", leaves that row out, so row ids match across
        // string and long.
        assertEquals("", edit(parent, cur, "11"));
        // Source "1" with no plugin matches row 12 (k/1/none) while row 11 is being edited, so
        // source ids also match across types, and a null plugin equals a null plugin.
        assertEquals(dup, edit(parent, key(cur, 0L, "k", "1", null), 11L));
        // Changing any one of plugin, source or targetkey makes a new combination, which passes.
        assertEquals("", edit(parent, key(cur, 0L, "k", 1L, 3L), null));
        assertEquals("", edit(parent, key(cur, 0L, "k", 9L, 2L), null));
        assertEquals("", edit(parent, key(cur, 0L, "k2", 1L, 2L), null));
    }

    private static DynamicObject ds(String enable, long sourceClass) {
        // Main object 1, and each of the four scope fields holds ids 1 and 2; only enable and
        // sourceclass vary between calls.
        DynamicObject o = newBill("pds_datasource");
        o.set("enable", enable);
        o.set("number", "DS");
        o.set("name", "n");
        o.set("mainobject", basedata(1L, "pur_order"));
        o.set("sourceclassid", basedata(sourceClass, null));
        for (String f : new String[]{"sourcetype", "sourceflow", "purorg", "opuser"}) {
            addRefs(o, f, 1L, 2L);
        }
        return o;
    }

    private static String enableResult(DynamicObject o) {
        return result(validate(new PdsDataSourceEnableValidator(), o));
    }

    @Test
    void enableRejectsAnotherEnabledSourceOfSameScope() {
        entity("pds_datasource");
        // Saved first, because the validator queries stored records; checking the saved record
        // against itself passes, so its own id is excluded.
        DynamicObject self = save(ds("1", 5L));
        assertEquals("", enableResult(self));
        // The conflict is named as number and name joined by two underscores, DS__n.
        assertEquals("同一主单据已存在适应范围一致的启用数据源配置：DS__n，不允许重复启用。", enableResult(ds("1", 5L)));
        // A disabled candidate is not checked, and another source class does not conflict.
        assertEquals("", enableResult(ds("0", 5L)));
        assertEquals("", enableResult(ds("1", 6L)));
        for (String f : new String[]{"sourcetype", "sourceflow", "purorg", "opuser"}) {
            DynamicObject o = ds("1", 5L);
            // The extra id 9 makes the scope 1, 2, 9 against the saved 1, 2, so scopes that only
            // overlap do not conflict.
            addRefs(o, f, 9L);
            assertEquals("", enableResult(o));
        }
        DynamicObject other = ds("1", 5L);
        other.set("mainobject", basedata(2L, "pur_other"));
        assertEquals("", enableResult(other));
        // Once the saved record is disabled and saved again, it no longer blocks a new enabled
        // one.
        self.set("enable", "0");
        save(self);
        assertEquals("", enableResult(ds("1", 5L)));
    }

    @Test
    void saveValidatorRequiresSourceFieldOfEntryMapping() {
        entity("dsc_cfg");
        String json = "[{'sourcefield':'a'},{'targetfield':'x'}]";
        // Under entry type 3 every mapping row needs sourcefield, so row 2 fails; under type 1 the
        // same JSON passes.
        assertEquals("【T】字段映射第 2 行的“数据源字段（sourcefield）”必录。", saveResult("3", "field_json", json));
        assertEquals("", saveResult("1", "field_json", json));
        // The first row has targettype 2 and is not reported, although its second mapping lacks
        // sourcefield. The added targettype 1 row with an empty mapping is reported as #2 until it
        // gets targetkey K.
        DynamicObject b = bill("3", "field_json", json, "targettype", "2");
        DynamicObject row = b.getDynamicObjectCollection("entryentity").addNew();
        row.set("targettype", "1");
        row.set("field_json", "[{}]");
        assertEquals("【#2】字段映射第 1 行的“数据源字段（sourcefield）”必录。", result(validate(new PdsDataSourceSaveValidator(), b)));
        row.set("targetkey", "K");
        assertEquals("【K】字段映射第 1 行的“数据源字段（sourcefield）”必录。", result(validate(new PdsDataSourceSaveValidator(), b)));
    }

    @Test
    void saveValidatorRejectsDuplicateCombinationsAndCrossEntryFields() {
        entity("dsc_cfg");
        assertEquals("【T】字段映射中【主单据分录字段 + 数据源字段】组合重复：x|a",
                saveResult("1", "field_json", twice("{'targetfield':'x','sourcefield':'a'}")));
        // Rows that lack either key are not counted, so the empty rows and the row with only
        // targetfield x do not clash with x|a.
        assertEquals("", saveResult("1", "field_json", "[{},{},{'targetfield':'x','sourcefield':'a'},{'targetfield':'x'}]"));
        assertEquals("【T】主单匹配中【数据源字段 + 主单据字段】组合重复：q|v",
                saveResult("1", "match_json", twice("{'queryfield':'q','valuefield':'v'}")));
        assertEquals("【T】附件面板中【附件类型 + 数据源面板Key + 数据源附件字段】组合重复：t|p|f",
                saveResult("1", "attach_json", twice("{'atttype':'t','srcpanelkey':'p','srcattfield':'f'}")));
        // Under entry type 3, visible fields may come from only one entry; e1, e2 and e3 are
        // listed once each, in the order first seen.
        String cross = "[{'sourcefield':'e1.a'},{'sourcefield':'e2.b'},{'sourcefield':'e3.c'},{'sourcefield':'e1.d'}]";
        assertEquals("【T】字段映射中可见字段引用了多个不同分录：e1, e2, e3，移动端无法正确展示跨分录数据，请仅使用同一分录下的字段。",
                saveResult("3", "field_json", cross));
        assertEquals("", saveResult("1", "field_json", cross));
        // billno has no entry part, .x has an empty one, and e2.b is hidden by isvisible false, so
        // only e1 counts and the check passes.
        assertEquals("", saveResult("3", "field_json",
                "[{'sourcefield':'billno'},{'sourcefield':'.x'},{'sourcefield':'e1.a'},{'sourcefield':'e2.b','isvisible':false}]"));
    }
}
