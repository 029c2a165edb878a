// Host stand-in (Kingdee platform): one message of an operation's validation, with its level.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {
    private final String message;
    private final ErrorLevel level;

    public OperateErrorInfo(String message, ErrorLevel level) {
        this.message = message;
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }
}
