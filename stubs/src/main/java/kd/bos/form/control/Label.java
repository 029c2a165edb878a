// Host stand-in (Kingdee platform): a label of a form, here a hyperlink that the user clicks.
package kd.bos.form.control;

public class Label extends Control {
}
