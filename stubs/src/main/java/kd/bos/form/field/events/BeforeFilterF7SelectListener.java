// Host stand-in (Kingdee platform): listens before the lookup list of a filter panel column opens.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent event);
}
