/*
 * Maps bill states to stored letters: SAVE is A, AUDIT is C, REPAY is R.
 */
package kd.tmc.fbp.common.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {
    SAVE("A"), AUDIT("C"), REPAY("R");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
