// Host stand-in (Kingdee platform): a list row was (double-)clicked; a plugin may cancel opening the bill.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent extends EventObject {
    private boolean cancel;

    private ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();

    public ListRowClickEvent(Object source) {
        super(source);
    }

    public ListRowClickEvent(Object source, ListSelectedRowCollection listSelectedRowCollection) {
        super(source);
        this.listSelectedRowCollection = listSelectedRowCollection;
    }

    /** The rows selected when the row was clicked. */
    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
