/*
 * Once the operation's transaction ends, deletes rows linked to the operation's bills from every
 * component template entity named in their template entries. onPreparePropertys loads the template
 * fields. endOperationTransaction gathers each bill's id and the component keys returned by
 * TemplateUtil. It then runs one delete per component entity, matching rows whose parentid or id
 * equals a bill id, and writes a single log line.
 */
package kd.scm.pds.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * @Description : 删除操作结束后清理单据对应的构件模板数据
 */
public class PdsBillCompTplDeleteOp extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(PdsBillCompTplDeleteOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These template and tplentry fields are declared so they are loaded on each bill before
        // endOperationTransaction hands the bill to TemplateUtil.getCompKeyListByTplEntry.
        e.getFieldKeys().add("template");
        e.getFieldKeys().add("tmp_template.tmp_bizobject");
        e.getFieldKeys().add("tmp_template.tmp_component");
        e.getFieldKeys().add("tmp_template.tmp_template");
        e.getFieldKeys().add("tplentry.tmp_bizobject");
        e.getFieldKeys().add("tplentry.tmp_template");
        e.getFieldKeys().add("tplentry.srctplid");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        List<Long> parentIdList = new ArrayList<>(datas.length);
        // A set drops duplicate component keys, so an entity is deleted from only once even when
        // several bills list it; two bills that both name the same key give one delete call.
        Set<String> compKeySet = new HashSet<>(16);
        for (DynamicObject data : datas) {
            parentIdList.add(PdsCommonUtils.object2Long(data.getPkValue()));
            List<String> compKeyList = TemplateUtil.getCompKeyListByTplEntry(data);
            compKeySet.addAll(compKeyList);
        }
        // Nothing is deleted when no bill was passed or when none of the bills yields a component
        // key.
        if(parentIdList.size() == 0 || compKeySet.size() == 0) {
            return;
        }
        // 删除各构件模板表中上级id或id为单据ID的数据
        QFilter filter = new QFilter("parentid", "in",
                parentIdList.stream().map(String::valueOf).collect(Collectors.toList()));
        // parentid is compared with the ids as strings, while id is compared with the Long values;
        // for example, bill 1001 matches a row with parentid "1001" or a row with id 1001.
        filter.or("id", "in", parentIdList);
        StringBuilder logMsg = new StringBuilder();
        for (String compKey : compKeySet) {
            // The same filter is applied to every component entity, and the returned count is the
            // number of rows deleted; only entities that lost at least one row are added to the
            // log text.
            int row = DeleteServiceHelper.delete(compKey, new QFilter[]{filter});
            if(row > 0) {
                logMsg.append("###delete ").append(compKey).append(" success,parentID:").append(parentIdList).append(';');
            }
        }
        // A fixed marker is logged when no entity lost any row, so the operation always leaves one
        // log entry.
        log.info(logMsg.length() == 0 ? "###del log" : logMsg.toString());
    }
}
