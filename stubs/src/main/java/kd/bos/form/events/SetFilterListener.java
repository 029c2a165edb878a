// Host stand-in (Kingdee platform): listens to the filter an embedded list reads its rows with.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
