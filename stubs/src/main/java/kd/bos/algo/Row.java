// Host stand-in (Kingdee platform): a row of a data set, its values by column name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Long getLong(String field) {
        Object value = values.get(field);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public String getString(String field) {
        Object value = values.get(field);
        return value == null ? null : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = values.get(field);
        return value == null ? null : new BigDecimal(value.toString());
    }
}
