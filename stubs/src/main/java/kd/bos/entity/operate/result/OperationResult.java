// Host stand-in (Kingdee platform): the result of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success = true;
    private List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private int billCount;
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

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    /** The bill numbers of the records it ran on, by pk. */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public void addErrorInfo(OperateErrorInfo error) {
        errors.add(error);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    /** Its errors and its validation messages; this host's operations validate nothing. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(errors);
    }
}
