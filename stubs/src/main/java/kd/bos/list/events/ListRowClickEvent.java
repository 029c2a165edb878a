// Host stand-in (Kingdee platform): a list row was (double-)clicked; a plugin may cancel opening the bill.
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowClickEvent extends EventObject {
    private boolean cancel;

    public ListRowClickEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
