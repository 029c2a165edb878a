/*
 * Status codes written to query requests; QueryBalanceTask picks SUCCESS or FAIL from the gateway
 * answer.
 */
package kd.tmc.bei.common.enums;

/**
 * 银企查询请求状态
 */
public enum QueryRequestStatusEnum {
    SUCCESS("success"), FAIL("fail");

    private final String value;

    QueryRequestStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
