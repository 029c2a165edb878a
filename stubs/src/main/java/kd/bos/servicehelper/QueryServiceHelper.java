// Host stand-in (Kingdee platform): queries on the in-memory store, flat rows (or a data set of them).
package kd.bos.servicehelper;

import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return Query.query(entity, select, filters, null);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, select, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.find(entity, filters).isEmpty();
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return Query.query(entity, select, filters, orderBy);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return new DataSet(Query.query(entity, select, filters, orderBy).stream().map(DynamicObject::values).collect(Collectors.toList()));
    }

    public static boolean exists(String entity, Object pk) {
        return Store.load(entity, pk) != null;
    }
}
