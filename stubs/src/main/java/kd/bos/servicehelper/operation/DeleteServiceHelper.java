// Host stand-in (Kingdee platform): deletes records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class DeleteServiceHelper {
    /** The count of records deleted. */
    public static int delete(DynamicObjectType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += Store.delete(type.getName(), pk) ? 1 : 0;
        }
        return count;
    }
}
