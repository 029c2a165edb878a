// Host stand-in (Kingdee platform): a message of an operation or its validation about one of its records, with its level.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {
    private String message;
    private ErrorLevel level = ErrorLevel.Error;

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public ErrorLevel getLevel() {
        return level;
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
