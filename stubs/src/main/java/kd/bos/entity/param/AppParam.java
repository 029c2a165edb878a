// Host stand-in (Kingdee platform): which app's parameters to read.
package kd.bos.entity.param;

public class AppParam {
    private String appId;
    private String viewType;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
}
