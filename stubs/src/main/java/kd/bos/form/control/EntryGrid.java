// Host stand-in (Kingdee platform): the grid of an entry; its focus row is the model's current row.
package kd.bos.form.control;

public class EntryGrid extends Control {
    public EntryState getEntryState() {
        return new EntryState(getView().getModel().getEntryCurrentRowIndex(getKey()));
    }

    public static class EntryState {
        private final int focusRow;

        EntryState(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
