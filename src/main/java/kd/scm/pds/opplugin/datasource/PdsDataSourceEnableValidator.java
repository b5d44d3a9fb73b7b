/*
 * Blocks enabling a data source configuration when another enabled configuration for the same main
 * object has exactly the same scope. validate runs only when enable is "1" and the main object has
 * a number. It loads the other enabled pds_datasource records for that number, excluding its own
 * id, and passes each to isScopeEqual with the current record's scope values computed once. The
 * first match stops validation with a message naming that record as number__name.
 */
package kd.scm.pds.opplugin.datasource;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

import org.apache.commons.lang3.StringUtils;

public class PdsDataSourceEnableValidator implements ISrcValidator  {

    private static final long serialVersionUID = 1L;

    public void validate(SrcValidatorData validatorData) {
        DynamicObject data = validatorData.getBillObj();
        if (data == null) {
            return;
        }
        if (!"1".equals(data.getString("enable"))) {
            return;
        }
        DynamicObject mainObj = data.getDynamicObject("mainobject");
        if (mainObj == null) {
            return;
        }
        String mainNumber = mainObj.getString("number");
        if (StringUtils.isBlank(mainNumber)) {
            return;
        }
        long selfId = data.getLong("id");

        QFilter[] filters = new QFilter[] {
                new QFilter("mainobject.number", "=", mainNumber),
                new QFilter("enable", "=", "1"),
                new QFilter("id", "!=", selfId)
        };

        // These fields must cover every field isScopeEqual reads, plus number and name for the
        // message, since only these are requested from the load.
        String selectFields = "id,number,name,sourceclassid,sourcetype,sourceflow,purorg,opuser";
        DynamicObject[] rows = BusinessDataServiceHelper.load("pds_datasource", selectFields, filters);
        if (rows == null || rows.length == 0) {
            return;
        }

        long curSourceClassId = getSourceClassId(data);
        Set<Long> curSourcetypeSet = MultiBasedataUtils.getBasedataIdSet(data, "sourcetype");
        Set<Long> curSourceflowSet = MultiBasedataUtils.getBasedataIdSet(data, "sourceflow");
        Set<Long> curPurorgSet = MultiBasedataUtils.getBasedataIdSet(data, "purorg");
        Set<Long> curOpuserSet = MultiBasedataUtils.getBasedataIdSet(data, "opuser");

        for (DynamicObject row : rows) {
            if (isScopeEqual(row, curSourceClassId, curSourcetypeSet, curSourceflowSet, curPurorgSet, curOpuserSet)) {
                StringBuilder sb = new StringBuilder();
                sb.append(row.getString("number"));
                sb.append("__");
                sb.append(row.getString("name"));
                validatorData.setSucced(false);
                validatorData.setMessage(String.format(
                        ResManager.loadKDString("同一主单据已存在适应范围一致的启用数据源配置：%1$s，不允许重复启用。",
                                "PdsDataSourceEnableValidator_1", "scm-pds-opplugin"), sb));
                return;
            }
        }
    }

    /**
     * A missing source class or any read failure gives 0, so two records without a source class
     * compare as having the same one.
     */
    private static long getSourceClassId(DynamicObject data) {
        try {
            DynamicObject obj = data.getDynamicObject("sourceclassid");
            return obj == null ? 0L : obj.getLong("id");
        } catch (RuntimeException ignored) {
            return 0L;
        }
    }

    /**
     * Compares the source class id first, then the sourcetype, sourceflow, purorg and opuser id
     * sets in that order, and returns false at the first difference. All five must agree for the
     * row to count as a duplicate scope.
     */
    private static boolean isScopeEqual(DynamicObject row, long curSourceClassId,
                                        Set<Long> curSourcetypeSet, Set<Long> curSourceflowSet,
                                        Set<Long> curPurorgSet, Set<Long> curOpuserSet) {
        long rowSourceClassId = getSourceClassId(row);
        if (rowSourceClassId != curSourceClassId) {
            return false;
        }
        Set<Long> rowSourcetypeSet = MultiBasedataUtils.getBasedataIdSet(row, "sourcetype");
        if (!PdsCommonUtils.isEqualCollection(curSourcetypeSet, rowSourcetypeSet)) {
            return false;
        }
        Set<Long> rowSourceflowSet = MultiBasedataUtils.getBasedataIdSet(row, "sourceflow");
        if (!PdsCommonUtils.isEqualCollection(curSourceflowSet, rowSourceflowSet)) {
            return false;
        }
        Set<Long> rowPurorgSet = MultiBasedataUtils.getBasedataIdSet(row, "purorg");
        if (!PdsCommonUtils.isEqualCollection(curPurorgSet, rowPurorgSet)) {
            return false;
        }
        Set<Long> rowOpuserSet = MultiBasedataUtils.getBasedataIdSet(row, "opuser");
        if (!PdsCommonUtils.isEqualCollection(curOpuserSet, rowOpuserSet)) {
            return false;
        }
        return true;
    }
}
