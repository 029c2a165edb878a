// Host stand-in (Kingdee platform): a data set over query rows, read once from the front, grouped and joined in memory.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.host.Paths;
import kd.bos.host.Query;

public class DataSet implements AutoCloseable {
    private final List<Row> rows;
    private int next;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return rows.get(next++);
    }

    /** The rows not read yet. */
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    /** A data set of the rows not read yet, read on its own. */
    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows.subList(next, rows.size())));
    }

    @Override
    public void close() {
        next = rows.size();
    }

    public GroupBy groupBy(String[] fields) {
        return new GroupBy(fields);
    }

    public Join join(DataSet right, JoinType type) {
        return new Join(right, type);
    }

    /** Rows grouped by the fields (in the order first seen), with the aggregates named as their fields and "count". */
    public class GroupBy {
        private final String[] fields;
        private final Map<String, BiFunction<Object, Object, Object>> aggregates = new LinkedHashMap<>();

        GroupBy(String[] fields) {
            this.fields = fields;
        }

        public GroupBy max(String field) {
            aggregates.put(field, (a, b) -> a == null || b != null && Paths.compare(b, a) > 0 ? b : a);
            return this;
        }

        public GroupBy sum(String field) {
            aggregates.put(field, (a, b) -> b == null ? a : a == null ? new BigDecimal(b.toString()) : ((BigDecimal) a).add(new BigDecimal(b.toString())));
            return this;
        }

        public GroupBy count() {
            aggregates.put("count", (a, b) -> a == null ? 1 : (Integer) a + 1);
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
            while (hasNext()) {
                Row row = DataSet.this.next();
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
                aggregates.forEach((field, f) -> group.put(field, f.apply(group.get(field), "count".equals(field) ? 1 : row.get(field))));
            }
            List<Row> out = new ArrayList<>();
            groups.values().forEach(values -> out.add(new Row(values)));
            return new DataSet(out);
        }
    }

    /** Each row of this set with the rows of the other that meet the conditions; a left join keeps a row with none. */
    public class Join {
        private final DataSet right;
        private final JoinType type;
        private final List<String[]> on = new ArrayList<>();
        private String[] leftFields;
        private String[] rightFields;

        Join(DataSet right, JoinType type) {
            this.right = right;
            this.type = type;
        }

        public Join on(String leftField, String rightField) {
            on.add(new String[]{leftField, rightField});
            return this;
        }

        /** The fields taken from each side, "field alias" naming them. */
        public Join select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        public DataSet finish() {
            List<Row> others = new ArrayList<>();
            right.iterator().forEachRemaining(others::add);
            List<Row> out = new ArrayList<>();
            while (hasNext()) {
                Row row = DataSet.this.next();
                List<Row> matched = new ArrayList<>();
                for (Row other : others) {
                    if (on.stream().allMatch(c -> Paths.eq(row.get(c[0]), other.get(c[1])) && row.get(c[0]) != null)) {
                        matched.add(other);
                    }
                }
                if (matched.isEmpty() && type == JoinType.LEFT) {
                    matched.add(new Row(new LinkedHashMap<>()));
                }
                for (Row other : matched) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    pick(values, row, leftFields);
                    pick(values, other, rightFields);
                    out.add(new Row(values));
                }
            }
            return new DataSet(out);
        }

        private void pick(Map<String, Object> values, Row row, String[] fields) {
            for (String field : fields) {
                Query.columns(field).forEach((name, path) -> values.put(name, row.get(path)));
            }
        }
    }
}
