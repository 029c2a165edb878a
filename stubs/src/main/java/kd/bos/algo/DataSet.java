// Host stand-in (Kingdee platform): a data set over query rows, read once from the front, grouped and joined in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

    public GroupbyDataSet groupBy(String[] fields) {
        List<Row> rest = new ArrayList<>(rows.subList(next, rows.size()));
        next = rows.size();
        return new GroupbyDataSet(rest, fields);
    }

    public Join join(DataSet right, JoinType type) {
        return new Join(right, type);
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
