// Host stand-in (Kingdee platform): the filter panel of a dynamic form is set up: its common and fast search columns.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends kd.bos.form.events.FilterContainerInitEvent {
    private final List<FilterColumn> fastFilterColumns = new ArrayList<>();

    public FilterContainerInitEvent(Object source, List<FilterColumn> commonFilterColumns) {
        super(source, commonFilterColumns);
    }

    /** The columns the fast search looks in: none in this host's panels. */
    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }
}
