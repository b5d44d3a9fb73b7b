/* Stand-in for the host platform (kd.bos API): a plain in-memory replacement, not the platform. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Runs an operation on bills as the platform does: the plug-ins bound to the entity's operation
 * get onPreparePropertys, beforeExecuteOperationTransaction (a cancel stops here),
 * beginOperationTransaction, then the operation's own work, then endOperationTransaction.
 * save stores the bills handed in; other operations work on the stored bills with the same keys.
 */
public class OperationServiceHelper {

    private static final Map<String, Set<Class<? extends AbstractOperationServicePlugIn>>> PLUGINS = new HashMap<>();
    private static final Map<String, String> STATUS_BY_OPERATION = new HashMap<>();

    static {
        STATUS_BY_OPERATION.put("submit", "B");
        STATUS_BY_OPERATION.put("unsubmit", "A");
        STATUS_BY_OPERATION.put("audit", "C");
        STATUS_BY_OPERATION.put("unaudit", "A");
    }

    /** The host's configuration: a plug-in bound to an entity's operation. */
    public static void registerPlugIn(String entityName, String operationKey,
                                      Class<? extends AbstractOperationServicePlugIn> plugInClass) {
        String key = entityName + "|" + operationKey;
        if (!PLUGINS.containsKey(key)) {
            PLUGINS.put(key, new LinkedHashSet<Class<? extends AbstractOperationServicePlugIn>>());
        }
        PLUGINS.get(key).add(plugInClass);
    }

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities) {
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        Set<Class<? extends AbstractOperationServicePlugIn>> classes = PLUGINS.get(entityName + "|" + operationKey);
        if (classes != null) {
            for (Class<? extends AbstractOperationServicePlugIn> plugInClass : classes) {
                try {
                    plugIns.add(plugInClass.getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("plug-in not created: " + plugInClass.getName(), e);
                }
            }
        }
        DynamicObject[] bills = new DynamicObject[dataEntities.length];
        List<ExtendedDataEntity> extBills = new ArrayList<>();
        for (int i = 0; i < bills.length; i++) {
            DynamicObject stored = "save".equals(operationKey) ? null
                    : BusinessDataServiceHelper.loadSingle(dataEntities[i].getPkValue(), entityName);
            bills[i] = stored == null ? dataEntities[i] : stored;
            extBills.add(new ExtendedDataEntity(bills[i]));
        }
        // Only these four plug-in hooks run here; the platform also calls onAddValidators and runs
        // the added validators before the transaction, and calls afterExecuteOperationTransaction
        // once it ends.
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operationKey, bills, extBills);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.onPreparePropertys(prepareArgs);
        }
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.beforeExecuteOperationTransaction(beforeArgs);
        }
        if (beforeArgs.isCancel()) {
            return new OperationResult(false, beforeArgs.getCancelMessage());
        }
        BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(operationKey, bills);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.beginOperationTransaction(beginArgs);
        }
        // The new status comes from this fixed table and covers only these four keys, whereas the
        // platform takes it from the operation's configuration.
        String billStatus = STATUS_BY_OPERATION.get(operationKey);
        for (DynamicObject bill : bills) {
            if ("delete".equals(operationKey)) {
                InMemoryStore.delete(entityName, new QFilter("id", "=", bill.getPkValue()).toArray());
            } else if ("save".equals(operationKey) || billStatus != null) {
                if (billStatus != null) {
                    bill.set("billstatus", billStatus);
                }
                InMemoryStore.save(bill);
            }
        }
        EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(operationKey, bills);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.endOperationTransaction(endArgs);
        }
        return new OperationResult(true, null);
    }
}
