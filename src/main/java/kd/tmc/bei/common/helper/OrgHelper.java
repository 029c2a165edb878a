/*
 * Builds an organization-permission filter and extracts id values from query rows.
 */
package kd.tmc.bei.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgHelper {
    /**
     * 组织字段在用户有权限的组织内
     *
     * @param userId   用户
     * @param appId    应用
     * @param entity   实体
     * @param permItem 权限项
     * @param orgField 组织字段
     */
    public static QFilter getQFilterAuthorizedOrgId(long userId, String appId, String entity, String permItem, String orgField) {
        // Loads every organization and checks permission for each one. Only a result of exactly 1
        // counts as granted, and if none is granted the filter is an in over an empty list.
        List<Long> orgIds = QueryServiceHelper.query("bos_org", "id", null).stream()
                .map(org -> org.getLong("id"))
                .filter(orgId -> PermissionServiceHelper.checkPermission(userId, orgId, appId, entity, permItem) == 1)
                .collect(Collectors.toList());
        return new QFilter(orgField, "in", orgIds);
    }

    /**
     * 数据的id
     */
    public static List<Object> getIdList(DynamicObjectCollection rows) {
        // Ids are collected in row order, with whatever type each row stores.
        return rows.stream().map(row -> row.get("id")).collect(Collectors.toList());
    }
}
