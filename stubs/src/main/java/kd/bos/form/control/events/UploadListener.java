// Host stand-in (Kingdee platform): listens to the files uploaded for a control.
package kd.bos.form.control.events;

public interface UploadListener {
    default void upload(UploadEvent evt) {
    }
}
