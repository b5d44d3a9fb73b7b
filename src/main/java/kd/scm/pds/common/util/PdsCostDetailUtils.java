/*
 * Builds one localized validation line for a cost-detail row or sub row whose price is zero;
 * callers join the lines into one message.
 */
package kd.scm.pds.common.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description: 成本明细构件工具
 */
public class PdsCostDetailUtils {

    /**
     * One message line for a zero price. Positions come in from 0 and are shown from 1; a
     * parentIndex of -1 means a plain row with no parent.
     */
    public static String buildMessage(int parentIndex, int index, String fieldName) {
        // For example, parentIndex 2, index 0 and field 单价 give "第3行第1子行：单价不能为0。" followed by a
        // newline, so consecutive lines can be concatenated directly.
        if (parentIndex < 0) {
            return String.format(ResManager.loadKDString("第%1$s行：%2$s不能为0。", "PdsCostDetailUtils_0",
                    "scm-pds-common"), index + 1, fieldName) + "\n";
        }
        return String.format(ResManager.loadKDString("第%1$s行第%2$s子行：%3$s不能为0。", "PdsCostDetailUtils_1",
                "scm-pds-common"), parentIndex + 1, index + 1, fieldName) + "\n";
    }
}
