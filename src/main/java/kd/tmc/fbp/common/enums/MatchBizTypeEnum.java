/*
 * Business types for matching rules. Each getValue is the constant's name in lower case: AGENTPAY
 * gives agentpay.
 */
package kd.tmc.fbp.common.enums;

/**
 * 匹配的业务类型（智能匹配规则的业务类型）
 */
public enum MatchBizTypeEnum {
    TRANSUP("transup"), TRANSDOWN("transdown"), TRANSHANDLE("transhandle"), REC("rec"), PAY("pay"), AGENTPAY("agentpay"),
    EXCHANGE("exchange");

    private final String value;

    MatchBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
