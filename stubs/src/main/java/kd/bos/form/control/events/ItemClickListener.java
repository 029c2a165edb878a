// Host stand-in (Kingdee platform): listens to the clicks of toolbar items.
package kd.bos.form.control.events;

public interface ItemClickListener {
    void itemClick(ItemClickEvent evt);
}
