// Host stand-in (Kingdee platform): database ids, from the in-memory store's sequence.
package kd.bos.servicehelper;

import kd.bos.host.Store;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Store.genId();
    }
}
