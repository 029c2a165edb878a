// Host stand-in (Kingdee platform): the data mutex: one lock per record of an entity, refused while held.
package kd.bos.mutex;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DataMutex {
    private static final Set<String> locks = ConcurrentHashMap.newKeySet();

    public static void clear() {
        locks.clear();
    }

    /** Takes the lock of the record; false when it is held. */
    public static boolean require(String entity, String id) {
        return locks.add(entity + "#" + id);
    }

    public static void release(String entity, String id) {
        locks.remove(entity + "#" + id);
    }
}
