// Host stand-in (Kingdee platform): a button of a form, with the listeners of the files uploaded through it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Button extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** Files were uploaded for this button. */
    public void fireUpload(UploadEvent event) {
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.upload(event);
        }
    }
}
