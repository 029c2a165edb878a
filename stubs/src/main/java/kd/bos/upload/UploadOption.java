// Host stand-in (Kingdee platform): how the upload dialog opens: title, one or more files, file types, size limit.
package kd.bos.upload;

public class UploadOption {
    private boolean multiple;
    private String title;
    private String suffix;
    private int limitSize;

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The file types taken, as ".p12,.cer". */
    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    /** The largest file taken, in bytes. */
    public int getLimitSize() {
        return limitSize;
    }

    public void setLimitSize(int limitSize) {
        this.limitSize = limitSize;
    }
}
