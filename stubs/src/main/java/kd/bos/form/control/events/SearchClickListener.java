// Host stand-in (Kingdee platform): listens to the searches of a dynamic form's filter panel.
package kd.bos.form.control.events;

public interface SearchClickListener {
    void search(SearchClickEvent event);
}
