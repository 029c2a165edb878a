// Host stand-in (Kingdee platform): the grid of a list. On a list page it shows the page's rows and selection; embedded
// in a form (forms.json "lists": control key -> entity) it keeps its own filter, order, rows, ticked rows and focused
// row, and tells its listeners of row clicks, hyperlink clicks and the filter it reads with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.host.Paths;
import kd.bos.host.Query;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private QFilter filter;
    private String orderBy;
    private List<DynamicObject> rows;
    private final List<Object> selected = new ArrayList<>();
    private Object focused;
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();

    /** The list page this grid shows, or null when it is embedded in a form. */
    private IListView page() {
        return getView() instanceof IListView ? (IListView) getView() : null;
    }

    public ListSelectedRowCollection getSelectedRows() {
        if (page() != null) {
            return page().getSelectedRows();
        }
        ListSelectedRowCollection collection = new ListSelectedRowCollection();
        for (Object pk : selected) {
            DynamicObject row = getRows().stream().filter(r -> Paths.eq(r.getPkValue(), pk)).findFirst().orElse(null);
            if (row != null) {
                collection.add(selectedRow(row));
            }
        }
        return collection;
    }

    private ListSelectedRow selectedRow(DynamicObject row) {
        ListSelectedRow selectedRow = new ListSelectedRow(row.getPkValue(), row.getString("number"), row.getString("name"));
        selectedRow.setRowKey(getRows().indexOf(row));
        selectedRow.setBillNo(row.getString("billno"));
        return selectedRow;
    }

    /** The focused row, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        if (page() != null) {
            return page().getCurrentSelectedRowInfo();
        }
        return getRows().stream().filter(r -> focused != null && Paths.eq(r.getPkValue(), focused)).findFirst().map(this::selectedRow).orElse(null);
    }

    public void clearSelection() {
        if (page() != null) {
            page().clearSelection();
        }
        selected.clear();
    }

    public void refresh() {
        if (page() != null) {
            page().refresh();
            return;
        }
        List<QFilter> filters = new ArrayList<>();
        if (filter != null) {
            filters.add(filter);
        }
        SetFilterEvent event = new SetFilterEvent(this, filters);
        for (SetFilterListener listener : setFilterListeners) {
            listener.setFilter(event);
        }
        rows = Query.find(getEntityId(), event.getQFilters().toArray(new QFilter[0]));
        Query.sort(rows, orderBy);
    }

    public String getEntityId() {
        return page() != null ? page().getBillFormId() : ((FormView) getView()).getMeta().getJSONObject("lists").getString(getKey());
    }

    /** The rows shown, read when first asked for. */
    public List<DynamicObject> getRows() {
        if (rows == null) {
            refresh();
        }
        return rows;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void selectRows(int row) {
        selectRows(new int[]{row});
    }

    public void selectRows(int[] rowIndexes) {
        selected.clear();
        for (int row : rowIndexes) {
            if (row >= 0 && row < getRows().size()) {
                selected.add(getRows().get(row).getPkValue());
            }
        }
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    /** The user ticks these rows (by index; the first gets the focus) and the row click is told. */
    public void clickRows(int... rowIndexes) {
        selectRows(rowIndexes);
        focused = selected.isEmpty() ? null : selected.get(0);
        ListRowClickEvent event = new ListRowClickEvent(this, getSelectedRows());
        for (ListRowClickListener listener : new ArrayList<>(rowClickListeners)) {
            listener.listRowClick(event);
        }
    }

    /** The user clicks the hyperlink of a field in a row, which gets the focus. */
    public void clickLink(String fieldName, int row) {
        focused = getRows().get(row).getPkValue();
        for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkListeners)) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }
}
