/*
 * Maps each direction to two codes, value for the receipt flag and direct for the recognized trade
 * type. For example, a recognized OUT corresponds to value 1.
 */
package kd.tmc.bei.common.enums;

/**
 * 借贷方向：值为电子回单的借贷标识（1借/付、2贷/收），direct为回单识别出的交易类型
 */
public enum LendingDirectionEnum {
    OUT("1", "OUT"), IN("2", "IN");

    private final String value;
    private final String direct;

    LendingDirectionEnum(String value, String direct) {
        this.value = value;
        this.direct = direct;
    }

    public String getValue() {
        return value;
    }

    public String getDirect() {
        return direct;
    }
}
