// Host stand-in (Kingdee platform): a toolbar; no upload starts from a toolbar in this host.
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control {
    public void addUploadListener(UploadListener listener) {
    }
}
