/*
 * Builds the customer key from the current request context as tenant id, an @, then account id,
 * e.g. t1@a1.
 */
package kd.tmc.fbp.service.ebservice.security.utils;

import kd.bos.context.RequestContext;

/**
 * 客户密钥管理
 */
public class HufuManager {
    /**
     * 当前租户、数据中心的客户密钥
     */
    public static String getCustomerKey() {
        RequestContext context = RequestContext.get();
        return context.getTenantId() + "@" + context.getAccountId();
    }
}
