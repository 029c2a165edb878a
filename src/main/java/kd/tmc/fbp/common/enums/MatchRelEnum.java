/*
 * Match cardinalities stored as ratio strings: 1:1 for one to one, 1:N for one to many, N:1 for
 * many to one.
 */
package kd.tmc.fbp.common.enums;

/**
 * 匹配关系
 */
public enum MatchRelEnum {
    ONE_TO_ONE("1:1"), ONE_TO_MANY("1:N"), MANY_TO_ONE("N:1");

    private final String value;

    MatchRelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
