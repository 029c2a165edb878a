// Host stand-in (Kingdee platform): who is signed in, in which org and tenant; the console's `user` sets it.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static RequestContext current = new RequestContext();
    private String userId = "1";
    private long orgId = 1L;
    private String tenantId = "tenant";
    private String accountId = "account";
    private String traceId = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    /** The id of the user's current request: here the session's trace id. */
    public String getRequestId() {
        return traceId;
    }
}
