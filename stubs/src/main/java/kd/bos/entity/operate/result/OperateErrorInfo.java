// Host stand-in (Kingdee platform): an error of an operation about one of its records; this host keeps its message.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {
    private String message;

    /** Every message this host keeps is an error. */
    public void setLevel(ErrorLevel level) {
    }

    /** The record the error is about; the host's result form shows the messages only. */
    public void setPkValue(Object pkValue) {
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
