// Host stand-in (Kingdee platform): an operation of an operation column, in one row.
package kd.bos.form.operatecol;

public class OperationColItem {
    private final String operationKey;
    private boolean locked;

    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
