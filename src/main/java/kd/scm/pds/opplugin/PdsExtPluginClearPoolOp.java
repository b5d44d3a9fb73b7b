/*
 * Evicts cached entries from PdsObjectPools for a record as the operation's transaction begins.
 * Each record is evicted twice: once for the row returned by PdsCommonUtils.getPreviousObjs and
 * once for the incoming object. As a result, a changed number or plugin name also clears entries
 * cached under the earlier values.
 */
package kd.scm.pds.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.pds.common.entity.PdsObjectPools;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * @Description:清理自动化缓存的插件
 */
public class PdsExtPluginClearPoolOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("number");
        // number and pluginname are the values the cache keys are built from; removeInstance also
        // reads id.
        e.getFieldKeys().add("pluginname");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] objs = e.getDataEntities();//更新数据
        DynamicObject[] rows = PdsCommonUtils.getPreviousObjs(objs); //原数据
        // Rows from getPreviousObjs are evicted first, then the updated objects; both passes use
        // the same key set.
        for (DynamicObject row : rows) {
            removeInstance(row);
        }
        for (DynamicObject obj : objs) {
            //移除更新后的缓存
            removeInstance(obj);
        }
    }

    /**
     * Removes every key variant built by PdsCommonUtils.buildString from the entity name combined
     * with number, id or plugin name, joined with "|" or "_". It also removes the bare plugin
     * name. Keys that are not in the pool are passed to removeInstance like any other.
     */
    private void removeInstance(DynamicObject obj) {
        String entityName = obj.getDataEntityType().getName();
        String number = obj.getString("number");
        String pluginName = obj.getString("pluginname");
        PdsObjectPools.removeInstance(PdsCommonUtils.buildString(entityName, "|", number));
        PdsObjectPools.removeInstance(PdsCommonUtils.buildString(entityName, "|", obj.getString("id")));
        PdsObjectPools.removeInstance(PdsCommonUtils.buildString(entityName, "_", number));
        PdsObjectPools.removeInstance(PdsCommonUtils.buildString(entityName, "_", obj.getString("id")));
        PdsObjectPools.removeInstance(PdsCommonUtils.buildString(entityName, "|", "number", "|", number));
        PdsObjectPools.removeInstance(PdsCommonUtils.buildString(entityName, "|", "number", "_", number));
        PdsObjectPools.removeInstance(pluginName);
        PdsObjectPools.removeInstance(PdsCommonUtils.buildString(entityName, "|", pluginName));
        PdsObjectPools.removeInstance(PdsCommonUtils.buildString(entityName, "_", pluginName));
        PdsObjectPools.removeInstance(PdsCommonUtils.buildString(entityName, "_", pluginName, "_", number));
        PdsObjectPools.removeInstance(PdsCommonUtils.buildString(entityName, "_", pluginName, "|", number));
    }
}
