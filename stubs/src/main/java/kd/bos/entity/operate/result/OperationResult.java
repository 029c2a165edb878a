// Host stand-in (Kingdee platform): the result of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The operation's message: the stand-in's operations leave none. */
    public String getMessage() {
        return null;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
