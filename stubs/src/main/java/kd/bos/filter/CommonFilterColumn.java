// Host stand-in (Kingdee platform): a column of a list's common filter panel, with its items.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();
    private boolean mustInput;

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** The default value the panel shows. */
    public void setDefValue(String defValue) {
        setDefaultValue(defValue);
    }

    /** A required column; this host does not check it. */
    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    /** A date column's defaults as a custom range (two days) or a range code (one value): this host tells them by count. */
    public void setCustom(boolean custom) {
    }
}
