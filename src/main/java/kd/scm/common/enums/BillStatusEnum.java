/*
 * Maps bill states to the one-letter codes stored in billstatus: A for SAVE and B for SUBMIT.
 */
package kd.scm.common.enums;

/**
 * @Description: 单据状态
 */
public enum BillStatusEnum {

    // 暂存
    SAVE("A"),
    // 已提交
    SUBMIT("B");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
