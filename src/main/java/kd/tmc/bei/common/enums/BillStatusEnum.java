/*
 * Single-letter status codes stored on bills; the letters jump from C to E.
 */
package kd.tmc.bei.common.enums;

/**
 * 业务单据状态：暂存、已提交、已审核、收付款中
 */
public enum BillStatusEnum {
    SAVE("A"), SUBMIT("B"), AUDIT("C"), BEING("E");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
