// Host stand-in (Kingdee platform): listens to row clicks of an entry control.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
