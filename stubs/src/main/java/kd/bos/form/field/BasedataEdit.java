// Host stand-in (Kingdee platform): a basedata field; before its lookup list opens, listeners may filter or cancel it.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** The user opens the lookup list; false when a listener cancelled it. */
    public boolean fireBeforeF7Select(BeforeF7SelectEvent event) {
        for (BeforeF7SelectListener listener : listeners) {
            listener.beforeF7Select(event);
        }
        return !event.isCancel();
    }
}
