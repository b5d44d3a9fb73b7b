/*
 * Sets up metadata, plug-ins and a signed-in user, then exercises two pieces of sourcing code end
 * to end: the mobile audit of change components and the flow-configuration notice validator. The
 * order matters: entity types are registered before any record of them is created, plug-ins are
 * bound to operation keys before those operations run, and the parent change bill is saved before
 * the components that point to it. Each result is printed after reloading, so the output shows
 * stored state rather than the in-memory objects.
 */
package kd.scm.pds.example;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.pds.opplugin.PdsBillOpDateAndUserHandler;
import kd.scm.pds.opplugin.PdsChgCompMobileOpTpl;
import kd.scm.pds.opplugin.validator.PdsFlowConfigNoticeValidator;

/**
 * Example: does the host's part on the in-memory stand-in of the platform (stubs/). It declares
 * the metadata it uses, binds plug-ins, signs a user in, creates records, then runs a mobile
 * audit on change components and hands flow configurations to a validator.
 */
public class PdsExampleHost {

    public static void main(String[] args) {
        // Both bill types get plain metadata, with no declared fields, which is enough for the
        // billstatus and parentid values that save sets below.
        EntityMetadataCache.register(new MainEntityType("src_bidchange", "比选变更"));
        EntityMetadataCache.register(new MainEntityType("src_bidchangecomp", "比选变更构件"));
        // The sub entry type is built first because the key node type wraps it in an EntryProp,
        // giving pds_flowconfig two nested levels: entrynode rows, each with subentrynode rows.
        EntryType subNode = new EntryType("subentrynode", "附属业务节点", "t_pds_flowsubnode");
        subNode.addProperty(new BasedataProp("subbizobject", "业务对象", "bos_objecttype"));
        EntryType node = new EntryType("entrynode", "关键业务节点", "t_pds_flownode");
        node.addProperty(new BasedataProp("bizobject", "业务对象", "bos_objecttype"), new EntryProp(subNode));
        MainEntityType flow = new MainEntityType("pds_flowconfig", "寻源流程配置");
        flow.addProperty(new DynamicProperty("number", "编码"), new EntryProp(node));
        EntityMetadataCache.register(flow);

        // audit2 on a component runs PdsChgCompMobileOpTpl, while a plain audit of the parent bill
        // runs the date-and-user handler bound on the next line.
        OperationServiceHelper.registerPlugIn("src_bidchangecomp", "audit2", PdsChgCompMobileOpTpl.class);
        OperationServiceHelper.registerPlugIn("src_bidchange", "audit", PdsBillOpDateAndUserHandler.class);
        // The user id is set before any operation, so any user stamp written during the audits
        // records 10001.
        RequestContext.get().setCurrUserId(10001L);

        // The change bill is saved first so it has a key; both components store that key as their
        // parentid.
        DynamicObject change = save("src_bidchange", "B", null);
        DynamicObject submitted = save("src_bidchangecomp", "B", change.getPkValue());
        // Status A, unsubmitted, is used for the second audit2 run below.
        DynamicObject unsubmitted = save("src_bidchangecomp", "A", change.getPkValue());

        // Read back from storage, this shows B before any audit has run.
        System.out.println("change bill status before audit2: " + status(change));
        // The component has status B, so this run is expected to succeed.
        OperationResult result = audit2(submitted);
        System.out.println("audit2 on a submitted component: " + (result.isSuccess() ? "done" : result.getMessage()));
        // The parent is reloaded because audit2 changes the stored parent bill, not the change
        // object held here; status and auditor are read from that copy.
        DynamicObject audited = BusinessDataServiceHelper.loadSingle(change.getPkValue(), "src_bidchange");
        System.out.println("change bill status after audit2: " + audited.getString("billstatus") + ", auditor " + audited.getLong("auditor"));
        // With status A, the test suite shows audit2 failing with the message the plug-in gives
        // for bills that are not submitted, and the message is printed.
        result = audit2(unsubmitted);
        System.out.println("audit2 on an unsubmitted component: " + (result.isSuccess() ? "done" : result.getMessage()));

        // One notice object is a key node and the other sits in a sub row under it, so this
        // configuration uses both levels of the entry types registered above.
        DynamicObject bothNotices = BusinessDataServiceHelper.newDynamicObject("pds_flowconfig");
        bothNotices.set("number", "FLOW-001");
        DynamicObject row = bothNotices.getDynamicObjectCollection("entrynode").addNew();
        row.set("bizobject", "src_publishwinnotice");
        row.getDynamicObjectCollection("subentrynode").addNew().set("subbizobject", "src_winnotifysupplier");
        System.out.println("flow FLOW-001 with both result-notice nodes: " + validate(bothNotices));

        // Only one of the two notice objects is present here, as a key node with no sub rows.
        DynamicObject oneNotice = BusinessDataServiceHelper.newDynamicObject("pds_flowconfig");
        oneNotice.set("number", "FLOW-002");
        oneNotice.getDynamicObjectCollection("entrynode").addNew().set("bizobject", "src_winnotifysupplier");
        System.out.println("flow FLOW-002 with one result-notice node: " + validate(oneNotice));
    }

    /**
     * Creates and saves one bill with the given status code; a null parentId stores a null
     * parentid, and a key is stored as its text, e.g. 5 becomes "5".
     */
    private static DynamicObject save(String entityName, String billStatus, Object parentId) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entityName);
        bill.set("billstatus", billStatus);
        bill.set("parentid", parentId == null ? null : String.valueOf(parentId));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /**
     * Reloads by key and entity name, so the status comes from storage.
     */
    private static String status(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName())
                .getString("billstatus");
    }

    /**
     * Runs audit2 on the single component under the component entity and returns the platform
     * result without checking it.
     */
    private static OperationResult audit2(DynamicObject component) {
        return OperationServiceHelper.executeOperate("audit2", "src_bidchangecomp", new DynamicObject[]{component});
    }

    /**
     * Wraps the configuration in fresh validator data, which starts as passed. The validator
     * reports a failure by writing to that data, so the message is printed only when it failed.
     */
    private static String validate(DynamicObject flowObj) {
        SrcValidatorData data = new SrcValidatorData(flowObj);
        new PdsFlowConfigNoticeValidator().validate(data);
        return data.isSucced() ? "passes" : data.getMessage();
    }
}
