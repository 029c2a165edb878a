// Host stand-in (Kingdee platform): a series of a pie chart: its slices.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PieSeries {
    private final String name;
    private final List<ItemValue> data = new ArrayList<>();

    public PieSeries(String name) {
        this.name = name;
    }

    /**
     * These setters ignore their arguments in this stub, unlike the platform's series, which
     * passes them on to the drawn chart.
     */
    public void setPropValue(String prop, Object value) {
    }

    public void setRadius(String inner, String outer) {
    }

    public void setCenter(String x, String y) {
    }

    public void setData(ItemValue[] items) {
        data.clear();
        data.addAll(Arrays.asList(items));
    }

    public List<ItemValue> getData() {
        return data;
    }

    boolean hasItem(String itemName) {
        return data.stream().anyMatch(item -> item.getName().equals(itemName));
    }

    @Override
    public String toString() {
        return name + " " + data;
    }
}
