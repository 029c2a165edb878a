// Host stand-in (Kingdee platform): listens to the tabs of a tab container being selected.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent e);
}
