// Host stand-in (Kingdee platform): the grid of an entry; its focus row is the model's current row. When it is
// shown (updateView), its operation columns (forms.json "opcolumns") are packed row by row for its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PackageDataEvent;
import kd.bos.form.events.PackageDataListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.mvc.form.FormView;

public class EntryGrid extends Control {
    private final List<PackageDataListener> listeners = new ArrayList<>();
    /** row -> the operation items packed for it */
    private final Map<Integer, List<OperationColItem>> items = new HashMap<>();
    private int[] selected = new int[0];
    private boolean stopSelectRow;
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** The user clicks the hyperlink of a field in a row. */
    public void fireHyperLink(String fieldName, int row) {
        for (HyperLinkClickListener listener : hyperLinkListeners) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }

    /** A frozen grid keeps its selection. */
    public void setStopSelectRow(boolean stopSelectRow) {
        this.stopSelectRow = stopSelectRow;
    }

    /** The rows the user or a plugin selected. */
    public void selectRows(int[] rows, int focusRow) {
        selected = stopSelectRow ? selected : rows;
    }

    public int[] getSelectRows() {
        return selected;
    }

    public EntryState getEntryState() {
        return new EntryState(getView().getModel().getEntryCurrentRowIndex(getKey()));
    }

    public void addPackageDataListener(PackageDataListener listener) {
        listeners.add(listener);
    }

    public void packageData() {
        items.clear();
        JSONObject columns = ((FormView) getView()).getMeta().getJSONObject("opcolumns");
        JSONObject gridColumns = columns == null ? null : columns.getJSONObject(getKey());
        DynamicObjectCollection rows = getView().getModel().getEntryEntity(getKey());
        for (int row = 0; row < rows.size(); row++) {
            List<OperationColItem> rowItems = new ArrayList<>();
            for (String column : gridColumns == null ? new ArrayList<String>() : gridColumns.keySet()) {
                List<OperationColItem> colItems = new ArrayList<>();
                gridColumns.getJSONArray(column).forEach(op -> colItems.add(new OperationColItem(op.toString())));
                OperationColumn control = getView().getControl(column);
                for (PackageDataListener listener : listeners) {
                    listener.packageData(new PackageDataEvent(control, rows.get(row), colItems));
                }
                rowItems.addAll(colItems);
            }
            items.put(row, rowItems);
        }
    }

    /** Whether the operation is locked in that row of an operation column. */
    public boolean isLocked(int row, String operationKey) {
        return items.getOrDefault(row, new ArrayList<>()).stream().anyMatch(i -> i.isLocked() && i.getOperationKey().equals(operationKey));
    }

    public static class EntryState {
        private final int focusRow;

        EntryState(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
