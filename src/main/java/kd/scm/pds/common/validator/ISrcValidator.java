/*
 * Contract for sourcing validators. validate reads the bill from SrcValidatorData and reports a
 * failure by writing back to the same object, which the caller then reads.
 */
package kd.scm.pds.common.validator;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * @Description: 寻源数据校验插件，应用把单据交给 validate，再读取校验结果与提示
 */
public interface ISrcValidator extends Serializable {

    void validate(SrcValidatorData validatorData);

    /**
     * Fields the validator reads beyond the bill's own; none by default.
     */
    default Set<String> getOnPreparePropertys() {
        return new HashSet<>(8);
    }

    /**
     * 设置校验不通过及提示信息
     */
    default void getUnSuccedResult(SrcValidatorData validatorData, String message) {
        // Sets both fields together, so a failure recorded this way carries the given message;
        // nothing here resets succed to true.
        validatorData.setSucced(false);
        validatorData.setMessage(message);
    }
}
