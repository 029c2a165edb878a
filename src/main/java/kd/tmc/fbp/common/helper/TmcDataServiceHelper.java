/*
 * Thin pass-through wrappers over the platform's load, save, query and new-object services. Two
 * helpers add logic: an existence check and a builder for multi-select base-data values. Every
 * other method adds nothing to the call it forwards, so its null and empty behavior is the
 * platform's.
 */
package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TmcDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName, selectProperties);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, selectProperties, filters);
    }

    /**
     * This calls loadSingle directly, not a cache lookup, so it behaves exactly like
     * loadSingle(pk, entityName) above.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
    }

    public static void save(DynamicObject[] dataEntities) {
        SaveServiceHelper.save(dataEntities);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return BusinessDataServiceHelper.loadFromCache(pks, entityName);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entityName, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entityName, "", filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache(entityName, selectProperties, filters);
    }

    /**
     * 满足条件的第一条数据（全部字段），没有时为null
     */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache(entityName, "", filters);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /**
     * 是否有满足条件的数据
     */
    public static boolean exists(String entityName, QFilter[] filters) {
        // Queries only the id column and treats any returned row as existing.
        return !QueryServiceHelper.query(entityName, "id", filters).isEmpty();
    }

    /**
     * 生成多选基础资料的值：每个基础资料一行（fbasedataid）
     *
     * @param dataEntity  数据包
     * @param propName    多选基础资料字段
     * @param baseDatas   基础资料
     */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject dataEntity, String propName, DynamicObject[] baseDatas) {
        // Creates a detached collection of the property's row type, taken from the entity's
        // current value. The entity itself is not changed, so the caller must assign the result to
        // propName. Existing rows are not carried over.
        DynamicObjectCollection rows = new DynamicObjectCollection(dataEntity.getDynamicObjectCollection(propName).getDynamicObjectType());
        for (DynamicObject baseData : baseDatas) {
            DynamicObject row = rows.addNew();
            // Each row gets both the base-data object and its primary key. Two base data give two
            // rows, and an empty array gives an empty collection.
            row.set("fbasedataid", baseData);
            row.set("fbasedataid_id", baseData.getPkValue());
        }
        return rows;
    }
}
