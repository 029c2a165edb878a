// Host stand-in (Kingdee platform): listens to the set-up of a dynamic form's filter panel.
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
    void filterContainerInit(FilterContainerInitEvent event);
}
