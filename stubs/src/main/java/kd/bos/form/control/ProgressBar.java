// Host stand-in (Kingdee platform): a progress bar; once started, each tick (the console's `tick`) asks its
// listeners for the progress, until it reaches 100.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.host.Host;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;
    private int progress;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
    }

    /** Shows a progress with its text. */
    public void setPercent(int percent, String text) {
        progress = percent;
        Host.print("progress " + getKey() + ": " + percent + " " + text);
    }

    public int getPercent() {
        return progress;
    }

    /** One tick of a running bar; returns the progress shown. */
    public int tick() {
        if (running) {
            ProgressEvent event = new ProgressEvent(this, progress);
            for (ProgresssListener listener : listeners) {
                listener.onProgress(event);
            }
            progress = event.getProgress();
            running = progress < 100;
        }
        return progress;
    }
}
