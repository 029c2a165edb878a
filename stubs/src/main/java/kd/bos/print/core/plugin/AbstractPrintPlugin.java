// Host stand-in (Kingdee platform): the base of print plugins.
package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public abstract class AbstractPrintPlugin {
    public void loadCustomData(CustomDataLoadEvent evt) {
    }
}
