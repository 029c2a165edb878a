// Host stand-in (Kingdee platform): the user clicked a chart: the name of the slice clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ChartClickEvent extends EventObject {
    private final String name;

    public ChartClickEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
