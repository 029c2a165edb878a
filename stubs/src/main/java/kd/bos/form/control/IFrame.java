// Host stand-in (Kingdee platform): an embedded web page; the page it is set to is shown.
package kd.bos.form.control;

import kd.bos.host.Host;

public class IFrame extends Control {
    public void setSrc(String src) {
        Host.print("iframe " + getKey() + ": " + src);
    }
}
