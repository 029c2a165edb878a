/*
 * Codes for the two payment outcomes, failed and partly succeeded, each stored as its own name.
 */
package kd.tmc.fbp.common.enums;

/**
 * 银企支付状态：TF 交易失败，PS 部分成功（二者可失败重付）
 */
public enum BeBillStatusEnum {
    TF("TF"), PS("PS");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
