/*
 * Maps the query and receipt bank-enterprise functions to their stored codes.
 */
package kd.tmc.fbp.common.enums;

/**
 * 银行账户银企功能
 */
public enum BankFuncEnum {
    QUERY("query"), RECEIPT("receipt");

    private final String value;

    BankFuncEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
