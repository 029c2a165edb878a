// Host stand-in (Kingdee platform): the button a user pressed in a confirm box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
