/*
 * Rejects saving a data source detail when the parent form's entryentity already has a row with
 * the same targetkey, srcbizobject and extplugin. validate takes the candidate from the bill
 * object and skips the row being edited, identified by the editEntryId parameter. References are
 * compared by primary key, normalized by pkOrNull and matched by equalsPk. Nothing is checked when
 * the view, parent view, parent model, entries or targetkey is missing.
 */
package kd.scm.pds.opplugin.datasource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

import org.apache.commons.lang3.StringUtils;

/**
 * 【数据源配置】明细编辑保存校验器。
 * <p>场景：
 * <ul>
 *   <li>编辑已有分录行（customParam=editEntryId 非空），比较时排除该行本身；</li>
 *   <li>新增分录（customParam 为空），与全部分录行比较。</li>
 * </ul>
 * 两种场景均执行「相同【目标标识+数据源+扩展插件】不允许重复」校验。
 *
 * <p>比较对象取自父表单数据模型中的分录行。
 */
public class PdsDataSourceEditBizKeyValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    private static final String I18N_MODULE = "scm-pds-opplugin";

    @Override
    public void validate(SrcValidatorData validatorData) {
        DynamicObject billObj = validatorData.getBillObj();
        IFormView view = validatorData.getView();
        if (billObj == null || view == null) {
            return;
        }
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return;
        }
        IDataModel parentModel = parentView.getModel();
        if (parentModel == null) {
            return;
        }
        DynamicObjectCollection entries = parentModel.getEntryEntity("entryentity");
        if (entries == null || entries.isEmpty()) {
            return;
        }
        String curTargetKey = billObj.getString("targetkey");
        if (StringUtils.isBlank(curTargetKey)) {
            return;
        }
        Long curSrcId = pkOrNull(billObj.getDynamicObject("srcbizobject"));
        Long curExtId = pkOrNull(billObj.getDynamicObject("extplugin"));
        // An editEntryId of "123" excludes the row whose id is 123. A missing or non-numeric value
        // gives 0, and since only values above 0 exclude a row, every row is then compared.
        long excludeEid = resolveExcludeEntryId(view);
        for (DynamicObject row : entries) {
            if (row == null) {
                continue;
            }
            if (excludeEid > 0L && excludeEid == row.getLong("id")) {
                continue;
            }
            if (!curTargetKey.equals(row.getString("targetkey"))) {
                continue;
            }
            if (!equalsPk(curSrcId, pkOrNull(row.getDynamicObject("srcbizobject")))) {
                continue;
            }
            if (!equalsPk(curExtId, pkOrNull(row.getDynamicObject("extplugin")))) {
                continue;
            }
            String msg = ResManager.loadKDString("相同【主单据数据标识 + 数据源 + 扩展插件】的数据源已存在，请修改已有记录或调整当前组合。",
                    "PdsDataSourceEditBizKeyValidator_0", I18N_MODULE);
            validatorData.setSucced(false);
            validatorData.setMessage(msg);
            return;
        }
    }

    private static long resolveExcludeEntryId(IFormView view) {
        Object raw = view.getFormShowParameter().getCustomParam("editEntryId");
        if (raw == null) {
            return 0L;
        }
        try {
            return Long.parseLong(String.valueOf(raw));
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }

    /**
     * Numeric keys are converted directly and other keys are parsed from their string form. An
     * empty reference or an unparseable key becomes null.
     */
    private static Long pkOrNull(DynamicObject dyn) {
        if (dyn == null) {
            return null;
        }
        Object pk = dyn.getPkValue();
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk == null) {
            return null;
        }
        try {
            return Long.parseLong(String.valueOf(pk));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Two nulls count as equal, so two rows that both lack an extension plugin still match as
     * duplicates.
     */
    private static boolean equalsPk(Long a, Long b) {
        if (a == null && b == null) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.longValue() == b.longValue();
    }
}
