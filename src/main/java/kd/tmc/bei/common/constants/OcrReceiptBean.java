/*
 * Carries an OCR receipt-recognition response.
 */
package kd.tmc.bei.common.constants;

import java.util.List;

/**
 * OCR回单识别结果：错误码（"0"为成功）、错误描述、每张回单一条的识别数据
 */
public class OcrReceiptBean {
    /**
     * A String here, unlike the int code in the table result, so success is the text "0" and an
     * unset code is null rather than success.
     */
    private String errorCode;
    private String description;
    private List<Object> data;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Object> getData() {
        return data;
    }

    public void setData(List<Object> data) {
        this.data = data;
    }
}
