// Host stand-in (Kingdee platform): a label of a form, here a hyperlink that the user clicks, with the text shown.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
