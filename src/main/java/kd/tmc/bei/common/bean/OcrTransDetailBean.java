/*
 * Carries an OCR table-recognition response: request id, numeric error code, description, and the
 * recognized data as an untyped list.
 */
package kd.tmc.bei.common.bean;

import java.util.List;

/**
 * OCR表格识别结果：请求号、错误码（0为成功）、错误描述、识别数据
 */
public class OcrTransDetailBean {
    private String requestId;
    private int errorCode;
    private String description;
    private List<Object> data;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * An int defaults to 0, so an error code that was never set reads as success.
     */
    public void setErrorCode(int errorCode) {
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
