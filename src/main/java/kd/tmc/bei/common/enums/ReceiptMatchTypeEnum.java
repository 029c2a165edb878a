/*
 * Two lowercase codes for how a receipt was matched.
 */
package kd.tmc.bei.common.enums;

/**
 * 回单匹配方式
 */
public enum ReceiptMatchTypeEnum {
    HANDLE("handle"), PARSE("parse");

    private final String value;

    ReceiptMatchTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
