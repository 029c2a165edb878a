// Host stand-in (Kingdee platform): the grid of a list, with the rows the user selected.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    /** The focused row, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return ((IListView) getView()).getCurrentSelectedRowInfo();
    }

    public void clearSelection() {
        ((IListView) getView()).clearSelection();
    }

    public void refresh() {
        ((IListView) getView()).refresh();
    }

    public String getEntityId() {
        return ((IListView) getView()).getBillFormId();
    }
}
