// Host stand-in (Kingdee platform): BOTP: pushes a record to a target bill by its convert rule, keeping the link (botp_link).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ConvertServiceHelper {
    /** The saved target bill: the rule's field map from the source, then the values given; numbered and linked. */
    public static DynamicObject push(String source, Object pk, String target, Map<String, Object> values) {
        List<DynamicObject> rules = Query.find("botp_convertrule", new QFilter[]{new QFilter("source", "=", source), new QFilter("target", "=", target)});
        if (rules.isEmpty()) {
            throw new KDBizException(String.format("没有从%s到%s的转换规则。", source, target));
        }
        DynamicObject from = Store.load(source, pk);
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(target));
        for (DynamicObject map : rules.get(0).getDynamicObjectCollection("fieldmap")) {
            bill.set(map.getString("targetfield"), from.get(map.getString("sourcefield")));
        }
        values.forEach(bill::set);
        bill.set("billno", String.format("%s-%04d", target.substring(target.indexOf('_') + 1).toUpperCase(), Query.find(target, null).size() + 1));
        Store.save(bill);
        DynamicObject link = new DynamicObject(EntityMetadataCache.getDataEntityType("botp_link"));
        link.set("sentity", source);
        link.set("sbillid", from.getPkValue());
        link.set("tentity", target);
        link.set("tbillid", bill.getPkValue());
        Store.save(link);
        return bill;
    }

    /** The pks of the target entity's bills linked to the source record (entities over the same table alike). */
    public static List<Object> targetIds(String source, Object pk, String target) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject link : Query.find("botp_link", new QFilter[]{new QFilter("sbillid", "=", pk)})) {
            if (table(link.getString("sentity")).equals(table(source)) && table(link.getString("tentity")).equals(table(target))) {
                ids.add(link.get("tbillid"));
            }
        }
        return ids;
    }

    private static String table(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).getAlias();
    }
}
