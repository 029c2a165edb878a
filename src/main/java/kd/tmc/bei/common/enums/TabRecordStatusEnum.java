/*
 * Tab codes stored as digit text 0 to 2, in the order pending, confirmed, not needed.
 */
package kd.tmc.bei.common.enums;

/**
 * 工作台页签：待确认、已确认、无需确认
 */
public enum TabRecordStatusEnum {
    NORECORD("0"), ALRECORD("1"), NONEEDRECORD("2");

    private final String value;

    TabRecordStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
