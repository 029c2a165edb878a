// Host stand-in (Kingdee platform): listens to a progress bar's ticks.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
