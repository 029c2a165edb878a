/*
 * Confirmation states stored as digit codes: Pending is 0, ACCOUNTED 3, NOCONFIRM 4.
 */
package kd.tmc.fbp.common.enums;

/**
 * 交易明细确认状态：待确认、已确认、无需确认
 */
public enum ReceredtypeEnum {
    Pending("0"), ACCOUNTED("3"), NOCONFIRM("4");

    private final String value;

    ReceredtypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
