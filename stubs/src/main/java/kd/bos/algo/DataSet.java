// Host stand-in (Kingdee platform): the rows of a query, read one by one, copied or grouped.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSet {
    private final List<Map<String, Object>> rows;
    private int next;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return new Row(rows.get(next++));
    }

    /** The rows not yet read, as a data set of their own. */
    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows.subList(next, rows.size())));
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(new ArrayList<>(rows.subList(next, rows.size())), fields);
    }

    public void close() {
    }
}
