// Host stand-in (Kingdee platform): a column of a list's filter panel, with its default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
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
