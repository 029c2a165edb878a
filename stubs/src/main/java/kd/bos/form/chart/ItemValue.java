// Host stand-in (Kingdee platform): a slice of a chart series: name and value (its color is not drawn here).
package kd.bos.form.chart;

public class ItemValue {
    private final String name;
    private final Number value;

    /**
     * The color argument is dropped in this stub, unlike the platform, which draws it.
     */
    public ItemValue(String name, Number value, String color) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Number getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
