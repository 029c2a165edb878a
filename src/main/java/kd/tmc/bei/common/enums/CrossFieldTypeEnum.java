/*
 * Field types for cross-border trade entries, each value equal to its constant name.
 */
package kd.tmc.bei.common.enums;

/**
 * 跨境交易字段类型
 */
public enum CrossFieldTypeEnum {
    TEXT("TEXT"), DECIMAL("DECIMAL"), COMBOX("COMBOX"), F7("F7"), BOOL("BOOL");

    private final String value;

    CrossFieldTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
