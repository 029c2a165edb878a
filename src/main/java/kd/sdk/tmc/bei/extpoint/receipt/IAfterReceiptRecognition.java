package kd.sdk.tmc.bei.extpoint.receipt;

/**
 * 扩展点：电子回单识别后，二开插件可替换识别结果
 */
public interface IAfterReceiptRecognition {
    /**
     * @param detailJson 识别出的回单要素（JSON）
     * @return 替换后的回单要素（JSON），为空时沿用原结果
     */
    String fillRecognitionResult(String detailJson);
}
