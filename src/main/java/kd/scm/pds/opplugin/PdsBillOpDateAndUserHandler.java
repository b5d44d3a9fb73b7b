/*
 * Stamps the current user id and server time onto each bill for the submit, unsubmit, audit and
 * unaudit operation keys. onPreparePropertys loads the eight stamp fields.
 * beginOperationTransaction, which runs inside the operation's transaction, writes only the user
 * and date pair that matches the operation key.
 */
package kd.scm.pds.opplugin;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * @Description:单据操作
 */
public class PdsBillOpDateAndUserHandler extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("submitter");
        e.getFieldKeys().add("submitdate");
        e.getFieldKeys().add("unsubmitter");
        e.getFieldKeys().add("unsubmitdate");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("unauditor");
        e.getFieldKeys().add("unauditdate");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] objs = args.getDataEntities();
        String opKey = args.getOperationKey();
        // The time and user are read once before the loop, so every bill in one batch gets the
        // same timestamp and the same user id.
        Date opDate = TimeServiceHelper.now();
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject obj : objs) {
            // Only the pair that belongs to the current operation is overwritten, so stamps left
            // by earlier steps stay on the bill. Any other key, such as save, leaves the bills
            // untouched.
            switch (opKey) {
                case "submit":
                    obj.set("submitter", userId);
                    obj.set("submitdate", opDate);
                    break;
                case "unsubmit":
                    obj.set("unsubmitter", userId);
                    obj.set("unsubmitdate", opDate);
                    break;
                case "audit":
                    obj.set("auditor", userId);
                    obj.set("auditdate", opDate);
                    break;
                case "unaudit":
                    obj.set("unauditor", userId);
                    obj.set("unauditdate", opDate);
                    break;
                default:
                    break;
            }
        }

    }
}
