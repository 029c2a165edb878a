/*
 * Lowercase source codes. BeiHelper compares a receipt's datasource with the literal frombank,
 * which matches FROMBANK.
 */
package kd.tmc.bei.common.enums;

/**
 * 交易明细数据来源
 */
public enum DataSourceEnum {
    FROMBANK("frombank"), FROMIFM("fromifm"), RECEIPTGEN("receiptgen");

    private final String value;

    DataSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
