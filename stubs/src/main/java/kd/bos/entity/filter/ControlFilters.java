// Host stand-in (Kingdee platform): the values chosen in a list's filter panel, per field.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<Object>> filters = new LinkedHashMap<>();

    public Map<String, List<Object>> getFilters() {
        return filters;
    }

    public List<Object> getFilter(String fieldName) {
        List<Object> values = filters.get(fieldName);
        return values == null ? new ArrayList<>() : values;
    }
}
