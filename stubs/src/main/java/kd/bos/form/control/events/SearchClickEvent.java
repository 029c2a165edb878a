// Host stand-in (Kingdee platform): the user searches in a dynamic form's filter panel.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;

/** The panel's conditions, its values ("customfilter": one {FieldName, Value} a column) and the column just changed. */
public class SearchClickEvent extends EventObject {
    private final FilterParameter filterParameter;
    private final Map<String, List<Map<String, List<Object>>>> filterValues;
    private final Map<String, List<Object>> currentCommonFilter;

    public SearchClickEvent(Object source, FilterParameter filterParameter, Map<String, List<Map<String, List<Object>>>> filterValues,
                            Map<String, List<Object>> currentCommonFilter) {
        super(source);
        this.filterParameter = filterParameter;
        this.filterValues = filterValues;
        this.currentCommonFilter = currentCommonFilter;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }
}
