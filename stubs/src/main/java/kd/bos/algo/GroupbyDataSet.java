// Host stand-in (Kingdee platform): a data set being grouped: a row per group, with its sums (as SQL's) and row count.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final List<Map<String, Object>> rows;
    private final String[] fields;
    private final List<String> sums = new ArrayList<>();
    private boolean count;

    GroupbyDataSet(List<Map<String, Object>> rows, String[] fields) {
        this.rows = rows;
        this.fields = fields;
    }

    public GroupbyDataSet sum(String field) {
        sums.add(field);
        return this;
    }

    public GroupbyDataSet count() {
        count = true;
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            List<Object> key = new ArrayList<>();
            for (String field : fields) {
                key.add(row.get(field));
            }
            Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                Map<String, Object> g = new LinkedHashMap<>();
                for (int i = 0; i < fields.length; i++) {
                    g.put(fields[i], k.get(i));
                }
                return g;
            });
            for (String sum : sums) {
                group.put(sum, add(group.get(sum), row.get(sum)));
            }
            if (count) {
                group.merge("count", 1L, (a, b) -> (Long) a + (Long) b);
            }
        }
        return new DataSet(new ArrayList<>(groups.values()));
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
