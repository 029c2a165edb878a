// Host stand-in (Kingdee platform): runs SQL on the database of a route, here the host's in-memory SQL database over
// the store (kd.bos.host.Sql); ids from the store's sequence.
package kd.bos.db;

import java.util.List;

import kd.bos.host.Sql;
import kd.bos.host.Store;

public class DB {
    /** Runs the statement once per row of parameters; the rows each run changed. */
    public static int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> params) {
        return Sql.executeBatch(dbRoute.getRouteKey(), sql, params);
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.genId();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return Store.genId();
    }
}
