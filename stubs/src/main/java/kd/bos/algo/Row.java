// Host stand-in (Kingdee platform): a row of a data set: values by field name, references as their ids.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object value = values.get(field);
        return value == null ? null : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = values.get(field);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Integer getInteger(String field) {
        Object value = values.get(field);
        return value == null ? null : ((Number) value).intValue();
    }

    public Long getLong(String field) {
        Object value = values.get(field);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }
}
