// Host stand-in (Kingdee platform): a pie chart control; refreshed it is shown (printed), and the user clicks its slices.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.host.Host;

public class PieChart extends Control {
    private final Map<String, Object> title = new LinkedHashMap<>();
    private final List<PieSeries> series = new ArrayList<>();
    private final List<ClickListener> listeners = new ArrayList<>();

    @Override
    public void addClickListener(ClickListener listener) {
        listeners.add(listener);
    }

    /** A series of the chart's data. */
    public void createSeries(String name) {
        series.add(new PieSeries(name));
    }

    public PieSeries createPieSeries(String name) {
        PieSeries pie = new PieSeries(name);
        series.add(pie);
        return pie;
    }

    /** Drops the series drawn so far. */
    public void clearData() {
        series.clear();
    }

    /**
     * Tooltip and legend settings are ignored in this stub, while the platform's chart shows or
     * hides them.
     */
    public void setShowTooltip(boolean show) {
    }

    public void setShowLegend(boolean show) {
    }

    public void setTitlePropValue(String prop, Object value) {
        title.put(prop, value);
    }

    /** The chart is shown again: its title text and the slices of its series. */
    public void refresh() {
        for (PieSeries pie : series) {
            Host.print("chart " + getKey() + " \"" + title.get("text") + "\" " + pie);
        }
    }

    public List<PieSeries> getSeries() {
        return series;
    }

    /** The user clicks the slice of that name. */
    public void clickSlice(String name) {
        if (series.stream().noneMatch(pie -> pie.hasItem(name))) {
            throw new IllegalArgumentException("no slice " + name);
        }
        for (ClickListener listener : new ArrayList<>(listeners)) {
            listener.click(new ChartClickEvent(this, name));
        }
    }
}
