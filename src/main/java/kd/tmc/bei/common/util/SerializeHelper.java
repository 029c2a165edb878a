/*
 * Serialises a base-data object into a JSON string holding its entity name, primary key, number
 * and name.
 */
package kd.tmc.bei.common.util;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class SerializeHelper {
    /**
     * 基础资料序列化为JSON：实体、主键、编码、名称，接收方据此取回资料
     */
    public static String serializeDynamicObj(DynamicObject baseData) {
        // Only these four keys are written; other fields of the object are left out.
        JSONObject json = new JSONObject();
        json.put("entity", baseData.getDataEntityType().getName());
        json.put("id", baseData.getPkValue());
        json.put("number", baseData.getString("number"));
        json.put("name", baseData.getString("name"));
        return json.toJSONString();
    }
}
