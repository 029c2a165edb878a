// Host stand-in (Kingdee platform): a field value of a print data row.
package kd.bos.print.core.data.field;

public class Field {
    private final Object value;

    public Field(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
