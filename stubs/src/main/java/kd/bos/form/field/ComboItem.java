// Host stand-in (Kingdee platform): an item of a combo field or filter column: caption and value.
package kd.bos.form.field;

import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private LocaleString caption;
    private String value;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** Items of the same value and caption are the same item. */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof ComboItem && Objects.equals(value, ((ComboItem) obj).value)
                && Objects.equals(String.valueOf(caption), String.valueOf(((ComboItem) obj).caption));
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, String.valueOf(caption));
    }
}
