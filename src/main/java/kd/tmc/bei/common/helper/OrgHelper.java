package kd.tmc.bei.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgHelper {
    /**
     * 用户有权限项权限的组织过滤条件：field in 组织ID
     */
    public static QFilter getQFilterAuthorizedOrgId(long userId, String appId, String entity, String permItem, String field) {
        List<Long> orgIds = QueryServiceHelper.query("bos_org", "id", null).stream()
                .map(org -> org.getLong("id"))
                .filter(orgId -> PermissionServiceHelper.checkPermission(userId, orgId, appId, entity, permItem) == 1)
                .collect(Collectors.toList());
        return new QFilter(field, "in", orgIds);
    }
}
