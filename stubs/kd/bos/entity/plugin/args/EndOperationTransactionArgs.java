/* Stand-in for the host platform (kd.bos API): a plain in-memory replacement, not the platform. */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** The same operation and bills, after the operation's own work. */
public class EndOperationTransactionArgs extends BeginOperationTransactionArgs {

    public EndOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
