// Host stand-in (Kingdee platform): the result of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The operation's message; no operation of this host writes one. */
    public String getMessage() {
        return "";
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
