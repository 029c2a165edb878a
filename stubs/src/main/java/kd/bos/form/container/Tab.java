// Host stand-in (Kingdee platform): a tab container; the tab a plugin activates is shown.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.host.Host;

public class Tab extends Control {
    public void activeTab(String tabKey) {
        Host.print("tab " + getKey() + ": " + tabKey);
    }
}
