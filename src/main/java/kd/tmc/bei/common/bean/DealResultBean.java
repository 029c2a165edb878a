/*
 * Mutable holder for one file's recognition outcome. It carries the request id, file name and URL,
 * status, failure reasons, pre-validation values, account, currency, period and JSON text, each
 * with a plain getter and setter. Failure reasons can be built up over several calls.
 */
package kd.tmc.bei.common.bean;

/**
 * 文件识别结果
 */
public class DealResultBean {
    private String requestId;
    private String fileName;
    private String fileURL;
    private String status;
    private String failureReason;
    private String preValidate;
    private String accno;
    private String currency;
    private String period;
    private String preStatus;
    private String json;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileURL() {
        return fileURL;
    }

    public void setFileURL(String fileURL) {
        this.fileURL = fileURL;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFailureReason() {
        return failureReason;
    }

    /**
     * Overwrites any reasons gathered by addFailureReason. Setting null makes the next addition
     * start fresh.
     */
    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    /**
     * 追加失败原因
     */
    public void addFailureReason(String reason) {
        // Concatenates with no separator: an existing "A" plus "B" gives "AB". When nothing is
        // stored yet, the new reason replaces the null instead of producing "nullB".
        this.failureReason = failureReason == null ? reason : failureReason + reason;
    }

    public String getPreValidate() {
        return preValidate;
    }

    public void setPreValidate(String preValidate) {
        this.preValidate = preValidate;
    }

    public String getAccno() {
        return accno;
    }

    public void setAccno(String accno) {
        this.accno = accno;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getPreStatus() {
        return preStatus;
    }

    public void setPreStatus(String preStatus) {
        this.preStatus = preStatus;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
