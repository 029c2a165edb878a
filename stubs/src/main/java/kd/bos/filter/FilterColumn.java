// Host stand-in (Kingdee platform): a column of a list's filter panel, with its default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private String filterFieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The field its values filter: a basedata property's column filters the basedata's id. */
    public String getFilterFieldName() {
        return filterFieldName == null ? fieldName : filterFieldName;
    }

    public void setFilterFieldName(String filterFieldName) {
        this.filterFieldName = filterFieldName;
    }

    /** The panel columns its values go into: here the column itself. */
    public List<FilterColumn> getFilterColumns() {
        return Arrays.asList(this);
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }

    public void setDefaultValues(Object... defaultValues) {
        this.defaultValues = new ArrayList<>(Arrays.asList(defaultValues));
    }

    /** One default value; null clears them. */
    public void setDefaultValue(String defaultValue) {
        this.defaultValues = new ArrayList<>();
        if (defaultValue != null) {
            defaultValues.add(defaultValue);
        }
    }
}
