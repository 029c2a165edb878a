// Host stand-in (Kingdee platform): an entry shown as cards: the user clicks a card (a row); plugins select a card and
// style its items.
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.host.Host;

public class CardEntry extends Control {
    private final List<RowClickEventListener> listeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        listeners.add(listener);
    }

    public String getEntryKey() {
        return getKey();
    }

    /** The card of the row is shown selected; -1 selects none. */
    public void selectCard(int row) {
        Host.print("card " + getKey() + ": " + (row < 0 ? "none" : "row " + row) + " selected");
    }

    public void setCustomProperties(String entryKey, int row, Map<String, Object> properties) {
    }

    /** The user clicks the card of a row. */
    public void clickRow(int row) {
        for (RowClickEventListener listener : new ArrayList<>(listeners)) {
            listener.entryRowClick(new RowClickEvent(this, row));
        }
    }
}
