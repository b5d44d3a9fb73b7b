/*
 * Handles the mobile unsubmit2 and audit2 operations on component records by running the plain
 * unsubmit or audit operation on their parent src_bidchange bills. Before the transaction, the
 * operation is cancelled when any valid component's own billstatus is not the submitted value.
 * Inside the transaction, loadParentBillMap loads all parents in one query. The matching operation
 * is then triggered on each parent that is still in submitted status. The prepared id, parentid
 * and billstatus fields are the ones both steps read.
 */
package kd.scm.pds.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * @Description：比选变更构件移动端操作处理
 */
public class PdsChgCompMobileOpTpl extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("parentid");
        e.getFieldKeys().add("billstatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs evt) {
        String key = evt.getOperationKey();
        switch (key) {
            case "unsubmit2":
            case "audit2":
                List<ExtendedDataEntity> dataEntity = evt.getValidExtDataEntities();
                for (ExtendedDataEntity extDataEntity : dataEntity) {
                    DynamicObject billObj = extDataEntity.getDataEntity();
                    String billStatus = billObj.getString("billstatus");
                    // One component that is not submitted cancels the operation for all records.
                    // The loop keeps running, but later failures only set the same message again.
                    if (!BillStatusEnum.SUBMIT.getVal().equals(billStatus)) {
                        // 设置校验不通过
                        evt.setCancel(true);
                        evt.setCancelMessage(ResManager.loadKDString("已提交的单据才允许进行此操作。",
                                "PdsChgCompMobileOpTpl_0", "scm-pds-opplugin"));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);

        DynamicObject[] compObjs = args.getDataEntities();
        // Parents are fetched in a single query before the loop instead of one query per
        // component.
        Map<Long, DynamicObject> billObjMap = loadParentBillMap(compObjs);
        for (DynamicObject compObj : compObjs) {
            // parentid is read as a string and converted to long so it matches the Long keys built
            // in loadParentBillMap.
            long parentId = PdsCommonUtils.object2Long(compObj.getString("parentid"));
            DynamicObject billObj = billObjMap.get(parentId);
            // A component whose parent is not found in src_bidchange is skipped without an error.
            if (null == billObj) {
                continue;
            }
            // This is the parent bill's status, not the component status checked in
            // beforeExecuteOperationTransaction.
            String billStatus = billObj.getString("billstatus");
            // 手机移动端
            String operationKey = args.getOperationKey();
            switch (operationKey) {
                // 手机端反提交
                case "unsubmit2":
                    // The status is checked again on the parent, so a parent that is no longer in
                    // submitted status is left as it is.
                    if (BillStatusEnum.SUBMIT.getVal().equals(billStatus)) {
                        PdsCommonUtils.doOperation(billObj, "unsubmit");
                    }
                    break;
                // 手机端审核
                case "audit2":
                    if (BillStatusEnum.SUBMIT.getVal().equals(billStatus)) {
                        PdsCommonUtils.doOperation(billObj, "audit");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 根据构件单据对象数组，获取数据包含的父id的一对多方式的父单据对象map<br>
     * key是构件单据的父id，value是父单据，为一对多的一方单据
     *
     * @param compObjs 构件单据对象数组
     * @return key: 构件单据的父id，value是构件单据对应的父单据对象
     */
    private Map<Long, DynamicObject> loadParentBillMap(DynamicObject[] compObjs) {
        // The set removes duplicate parent ids, so several components of one bill produce a single
        // id in the query.
        Set<Long> parentIds = new HashSet<>(compObjs.length);
        for (DynamicObject compObj : compObjs) {
            long parentId = PdsCommonUtils.object2Long(compObj.getString("parentid"));
            parentIds.add(parentId);
        }
        QFilter filter = new QFilter("id", "in", parentIds);
        // Only the id and billstatus fields are loaded from src_bidchange, which is what the
        // status check in beginOperationTransaction reads.
        DynamicObject[] billObjs = BusinessDataServiceHelper.load("src_bidchange", "id,billstatus", filter.toArray());
        Map<Long, DynamicObject> billObjMap = new HashMap<>(parentIds.size());
        for (DynamicObject obj : billObjs) {
            // Ids with no matching bill get no map entry, so the lookup in
            // beginOperationTransaction returns null for them.
            billObjMap.put(obj.getLong("id"), obj);
        }
        return billObjMap;
    }
}
