/*
 * Gives the tests shared builders for metadata, records and runs. entity resets InMemoryStore,
 * then registers a main entity type in EntityMetadataCache. entry, field and ref build the
 * properties that entity takes. newBill, save, basedata and addRefs make records. validate and run
 * drive a validator or an operation on those records. A name must be declared with entity before
 * newBill uses it. Every entity call empties the store, so records saved before a later entity
 * call are gone.
 */
package kd.scm.pds.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.InMemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * The host's part for the tests: declares metadata, makes records and runs jobs on the stand-in.
 */
public final class PdsTestHelper {

    private PdsTestHelper() {
    }

    /** Declares a main entity with these properties and empties the store. */
    public static MainEntityType entity(String name, DynamicProperty... props) {
        InMemoryStore.reset();
        MainEntityType type = new MainEntityType(name, name);
        type.addProperty(props);
        EntityMetadataCache.register(type);
        return type;
    }

    public static EntryProp entry(String name, String caption, DynamicProperty... props) {
        // The table name is "t_" plus the entry name, so entry("entryentity", ...) gets
        // t_entryentity; a test that needs an entry without a table name builds its EntryType
        // directly with null instead.
        EntryType type = new EntryType(name, caption, "t_" + name);
        type.addProperty(props);
        return new EntryProp(type);
    }

    public static DynamicProperty field(String name, String caption) {
        return new DynamicProperty(name, caption);
    }

    public static BasedataProp ref(String name, String entityName) {
        // The name serves as both key and caption; entityName is the entity the reference points
        // to.
        return new BasedataProp(name, name, entityName);
    }

    public static DynamicObject newBill(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A referenced record that is not stored: its key, number and name. */
    public static DynamicObject basedata(Object id, String number) {
        // Every such record has the type name basedata and only these three fields; the name
        // copies the number, so basedata(1L, null) has null number and name.
        DynamicObject obj = new DynamicObject(new DynamicObjectType("basedata"));
        obj.set("id", id);
        obj.set("number", number);
        obj.set("name", number);
        return obj;
    }

    /** Fills a multi-reference field: one row per id, naming the record in fbasedataid. */
    public static void addRefs(DynamicObject obj, String field, Object... ids) {
        for (Object id : ids) {
            // Rows are appended, never replaced, so a second call on the same field adds to the
            // ids already there.
            obj.getDynamicObjectCollection(field).addNew().set("fbasedataid", basedata(id, null));
        }
    }

    public static SrcValidatorData validate(ISrcValidator validator, DynamicObject bill) {
        // The validator reports only through the returned data; callers read isSucced and
        // getMessage from it.
        SrcValidatorData data = new SrcValidatorData(bill);
        validator.validate(data);
        return data;
    }

    public static OperationResult run(String operationKey, DynamicObject... bills) {
        // The entity name is taken from the first bill, so the bills must be non-empty and share
        // one entity; an empty array throws ArrayIndexOutOfBoundsException.
        return OperationServiceHelper.executeOperate(operationKey, bills[0].getDataEntityType().getName(), bills);
    }
}
