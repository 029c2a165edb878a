/*
 * Codes stored as digit text: 0 for an intact detail set, 1 for a gap against the opening balance.
 */
package kd.tmc.bei.common.enums;

/**
 * 明细矫正结果类型：完整；与日初余额相比流水缺失
 */
public enum DetailCorrectTypeEnum {
    INTACT("0"), LOST_LST_BALANCE("1");

    private final String value;

    DetailCorrectTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
