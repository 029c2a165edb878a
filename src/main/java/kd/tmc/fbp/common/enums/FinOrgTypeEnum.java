package kd.tmc.fbp.common.enums;

/**
 * 金融机构类别（值为金融机构类别 bd_finorgtype 的ID）
 */
public enum FinOrgTypeEnum {
    BANK("1"), CLEARINGHOUSE("2");

    private final String value;

    FinOrgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
