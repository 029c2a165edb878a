// Host stand-in (Kingdee platform): the view of a list.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    Object getFocusRowPkId();

    ListSelectedRowCollection getSelectedRows();

    ListSelectedRow getCurrentSelectedRowInfo();

    void clearSelection();

    String getBillFormId();

    ControlFilters getControlFilters();

    void refresh();
}
