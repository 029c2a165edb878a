/*
 * Checks permissions for finance organisations and loads the organisation of the current request.
 */
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class TmcOrgDataHelper {
    /**
     * 用户在组织有无权限项的权限（appId为空时不限应用）
     */
    public static boolean hasPermission(Object appId, long userId, Long orgId, String entity, String permItem) {
        // A checkPermission result of 1 counts as granted; appId must be a String or null to pass
        // the cast.
        return PermissionServiceHelper.checkPermission(userId, orgId, (String) appId, entity, permItem) == 1;
    }

    /**
     * 用户有权限的资金组织
     *
     * @param userId   用户
     * @param appId    应用
     * @param entity   实体
     * @param permItem 权限项
     */
    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entity, String permItem) {
        // Queries every organisation flagged fisbankroll = "1", then checks permission once per
        // organisation, so the cost grows with the number of such organisations; ids come back in
        // query order.
        return QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("fisbankroll", "=", "1")}).stream()
                .map(org -> org.getLong("id"))
                .filter(orgId -> PermissionServiceHelper.checkPermission(userId, orgId, appId, entity, permItem) == 1)
                .collect(Collectors.toList());
    }

    /**
     * 当前组织（bos_org），不存在时为null
     */
    public static DynamicObject getCurrentOrg() {
        // Loads by the org id of the current request context.
        return BusinessDataServiceHelper.loadSingle(RequestContext.get().getOrgId(), "bos_org");
    }
}
