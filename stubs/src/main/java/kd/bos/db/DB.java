// Host stand-in (Kingdee platform): the database service; here only its global id generator, over the store's ids.
package kd.bos.db;

import kd.bos.host.Store;

public class DB {
    public static long genGlobalLongId() {
        return Store.genId();
    }
}
