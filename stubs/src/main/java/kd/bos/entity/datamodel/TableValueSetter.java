// Host stand-in (Kingdee platform): rows of field values to create an entry's rows in one go.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        for (String field : fields) {
            addField(field);
        }
    }

    /** A field added again keeps its place. */
    public void addField(String field) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
    }

    /** A field with its values, a row each. */
    public void addField(String field, Object[] values) {
        addField(field);
        int column = fields.indexOf(field);
        for (int row = 0; row < values.length; row++) {
            if (row == rows.size()) {
                rows.add(new Object[0]);
            }
            Object[] cells = java.util.Arrays.copyOf(rows.get(row), Math.max(rows.get(row).length, column + 1));
            cells[column] = values[row];
            rows.set(row, cells);
        }
    }

    public void addRow(Object[] values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
