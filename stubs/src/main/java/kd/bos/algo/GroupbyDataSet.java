// Host stand-in (Kingdee platform): a data set being grouped: a row per group (in the order first seen), with its
// maximums, sums (as SQL's) and row count ("count").
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BinaryOperator;

import kd.bos.host.Paths;

public class GroupbyDataSet {
    private final List<Row> rows;
    private final String[] fields;
    private final Map<String, BinaryOperator<Object>> aggregates = new LinkedHashMap<>();

    GroupbyDataSet(List<Row> rows, String[] fields) {
        this.rows = rows;
        this.fields = fields;
    }

    public GroupbyDataSet max(String field) {
        aggregates.put(field, (a, b) -> a == null || b != null && Paths.compare(b, a) > 0 ? b : a);
        return this;
    }

    public GroupbyDataSet sum(String field) {
        aggregates.put(field, GroupbyDataSet::add);
        return this;
    }

    public GroupbyDataSet count() {
        aggregates.put("count", (a, b) -> a == null ? 1L : (Long) a + 1);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Row row : rows) {
            List<Object> key = new ArrayList<>();
            for (String field : fields) {
                key.add(row.get(field));
            }
            Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 0; i < fields.length; i++) {
                    values.put(fields[i], k.get(i));
                }
                return values;
            });
            aggregates.forEach((field, f) -> group.put(field, f.apply(group.get(field), "count".equals(field) ? 1L : row.get(field))));
        }
        List<Row> out = new ArrayList<>();
        groups.values().forEach(values -> out.add(new Row(values)));
        return new DataSet(out);
    }

    private static Object add(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            return new BigDecimal(a.toString()).add(new BigDecimal(b.toString()));
        }
        return ((Number) a).longValue() + ((Number) b).longValue();
    }
}
