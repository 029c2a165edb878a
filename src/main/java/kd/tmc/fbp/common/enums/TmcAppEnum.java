/*
 * Fund-cloud apps, each with a code and an ID. For both BEI and CAS the two strings are the same.
 */
package kd.tmc.fbp.common.enums;

/**
 * 资金云应用
 */
public enum TmcAppEnum {
    BEI("bei", "bei"), CAS("cas", "cas");

    private final String value;
    private final String id;

    TmcAppEnum(String value, String id) {
        this.value = value;
        this.id = id;
    }

    /**
     * 应用编码
     */
    public String getValue() {
        return value;
    }

    /**
     * 应用ID
     */
    public String getId() {
        return id;
    }
}
