// Host stand-in (Kingdee platform): saves records to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = Store.save(objs[i]);
        }
        return pks;
    }

    public static Object[] save(DynamicObjectType type, Object[] objs) {
        return save(java.util.Arrays.copyOf(objs, objs.length, DynamicObject[].class));
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}
