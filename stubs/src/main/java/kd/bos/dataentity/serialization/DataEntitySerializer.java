// Host stand-in (Kingdee platform): serializes an entity (here any bean, by its getters) to a JSON string.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class DataEntitySerializer {
    public static String serializerToString(Object entity, DataEntitySerializerOption option) {
        return JSON.toJSONString(entity);
    }
}
