// Host stand-in (Kingdee platform): an image of a print data row, by its url.
package kd.bos.print.core.data.field;

public class ImageField extends Field {
    public ImageField(String url) {
        super(url);
    }
}
