/*
 * Carries one validation round. The caller builds it around the bill, may attach a form view and
 * the config id, hands it to a validator, then reads isSucced and getMessage. The bill is fixed at
 * construction, while the result fields are written by validators and never reset, so reusing one
 * instance for a second validator keeps an earlier failure.
 */
package kd.scm.pds.common.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * @Description: 校验数据：待校验单据、表单视图、校验插件配置id及校验结果
 */
public class SrcValidatorData {

    /**
     * Final, so one instance serves one bill for its whole life.
     */
    private final DynamicObject billObj;
    private IFormView view;
    /**
     * The id of the pds_validatorconfig record that set the validator up.
     */
    private String pluginId;
    // A validation succeeds until a validator reports otherwise.
    private boolean succed = true;
    /**
     * Null until a validator sets it, so a result that passed usually has no message.
     */
    private String message;

    public SrcValidatorData(DynamicObject billObj) {
        this.billObj = billObj;
    }

    public DynamicObject getBillObj() {
        return billObj;
    }

    /**
     * The form view when a form runs the validator, else null.
     */
    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public boolean isSucced() {
        return succed;
    }

    public void setSucced(boolean succed) {
        this.succed = succed;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
