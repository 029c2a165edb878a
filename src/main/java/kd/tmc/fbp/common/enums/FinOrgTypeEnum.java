/*
 * Each kind of financial institution carries an ID value and a code number. The number of
 * CLEARINGHOUSE is CLEAR, not its constant name.
 */
package kd.tmc.fbp.common.enums;

/**
 * 金融机构类别（值为金融机构类别 bd_finorgtype 的ID，编码为其编码）
 */
public enum FinOrgTypeEnum {
    BANK("1", "BANK"), CLEARINGHOUSE("2", "CLEAR"), TRDPARTPAY("3", "TRDPARTPAY"), FINCOMP("4", "FINCOMP");

    private final String value;
    private final String number;

    FinOrgTypeEnum(String value, String number) {
        this.value = value;
        this.number = number;
    }

    public String getValue() {
        return value;
    }

    public String getNumber() {
        return number;
    }
}
