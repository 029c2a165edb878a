// Host stand-in (Kingdee platform): a tab container: the user selects one of its tabs by key; the tab a plugin
// activates is shown.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.host.Host;

public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** The user selects the tab. */
    public void select(String tabKey) {
        for (TabSelectListener listener : new ArrayList<>(listeners)) {
            listener.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }

    public void activeTab(String tabKey) {
        Host.print("tab " + getKey() + ": " + tabKey);
    }
}
