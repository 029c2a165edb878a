// Host stand-in (Kingdee platform): listens to row clicks of a list.
package kd.bos.list.events;

public interface ListRowClickListener {
    default void listRowClick(ListRowClickEvent evt) {
    }
}
