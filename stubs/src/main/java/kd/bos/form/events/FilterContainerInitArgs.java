// Host stand-in (Kingdee platform): a list's filter panel is set up.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(Object source, List<FilterColumn> commonFilterColumns) {
        super(source);
        this.event = new FilterContainerInitEvent(source, commonFilterColumns);
    }

    /** The set-up of a dynamic form's filter panel, as a list's. */
    public FilterContainerInitArgs(kd.bos.form.control.events.FilterContainerInitEvent event) {
        super(event.getSource());
        this.event = event;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return event.getCommonFilterColumns();
    }

    /** The common filter column of the field, or null. */
    public FilterColumn getFilterColumn(String fieldName) {
        return getCommonFilterColumns().stream().filter(c -> c.getFieldName().equals(fieldName)).findFirst().orElse(null);
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }
}
