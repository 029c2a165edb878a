/*
 * Maps the two bank account statuses to the codes returned by getValue.
 */
package kd.tmc.fbp.common.enums;

/**
 * 银行账户状态
 */
public enum BankAcctStatusEnum {
    NORMAL("normal"), CLOSED("closed");

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
