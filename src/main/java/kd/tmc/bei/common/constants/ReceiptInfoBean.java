/*
 * Pairs one receipt's recognized elements with an error message. A non-null errorInfo marks that
 * receipt as failed even when a detail is present.
 */
package kd.tmc.bei.common.constants;

/**
 * 一张回单的识别结果：错误信息（有则识别失败）、识别出的回单要素
 */
public class ReceiptInfoBean {
    private String errorInfo;
    private ReceiptRecongnizeDetail recongnizeDetail;

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public ReceiptRecongnizeDetail getRecongnizeDetail() {
        return recongnizeDetail;
    }

    public void setRecongnizeDetail(ReceiptRecongnizeDetail recongnizeDetail) {
        this.recongnizeDetail = recongnizeDetail;
    }
}
