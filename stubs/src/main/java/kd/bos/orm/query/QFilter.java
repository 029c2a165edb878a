// Host stand-in (Kingdee platform): a query condition, combined left to right with and/or, evaluated on records.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Paths;

public class QFilter implements Serializable {
    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    /** The platform's internal rename of the filtered property. */
    public void __setProperty(String property) {
        this.property = property;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(nest.getOp(), nest.getFilter().copy()));
        }
        return copy;
    }

    /** The filter as JSON text: property, cp, value and the joined filters. */
    public String toSerializedString() {
        JSONObject json = new JSONObject();
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", value instanceof Date ? ((Date) value).getTime() : value);
        json.put("date", value instanceof Date);
        JSONArray joined = new JSONArray();
        for (QFilterNest nest : nests) {
            JSONObject item = new JSONObject();
            item.put("op", nest.getOp());
            item.put("filter", JSON.parse(nest.getFilter().toSerializedString()));
            joined.add(item);
        }
        json.put("nests", joined);
        return json.toJSONString();
    }

    /** The filter written by toSerializedString: a date stays a date, whole numbers are longs, a list an ArrayList. */
    public static QFilter fromSerializedString(String text) {
        JSONObject json = JSON.parseObject(text);
        Object value = json.get("value");
        if (json.getBooleanValue("date")) {
            value = new Date(json.getLongValue("value"));
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(item instanceof Integer ? Long.valueOf((Integer) item) : item);
            }
            value = list;
        } else if (value instanceof Integer) {
            value = Long.valueOf((Integer) value);
        }
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), value);
        for (Object item : json.getJSONArray("nests")) {
            JSONObject nest = (JSONObject) item;
            filter.nests.add(new QFilterNest(nest.getString("op"), fromSerializedString(nest.getString("filter"))));
        }
        return filter;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The filters joined to this one; with deep, also theirs. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> all = new ArrayList<>(nests);
        if (deep) {
            for (QFilterNest nest : nests) {
                all.addAll(nest.getFilter().getNests(true));
            }
        }
        return all;
    }

    /** Whether the record meets the condition (any row, where the path runs through an entry). */
    public boolean test(DynamicObject obj) {
        // The stub evaluates the condition in memory, one record at a time. The platform's QFilter
        // is not evaluated like this: its ORM turns the condition into a database query.
        boolean result = testSelf(obj);
        for (QFilterNest nest : nests) {
            result = "or".equals(nest.getOp()) ? result || nest.getFilter().test(obj) : result && nest.getFilter().test(obj);
        }
        return result;
    }

    private boolean testSelf(DynamicObject obj) {
        List<Object> values = Paths.values(obj, property);
        if (values.isEmpty()) {
            values = Collections.singletonList(null);
        }
        String op = cp.trim().toLowerCase();
        for (Object v : values) {
            if (testValue(op, v)) {
                return true;
            }
        }
        return false;
    }

    private boolean testValue(String op, Object v) {
        switch (op) {
            case "=":
                return Paths.eq(v, value);
            case "!=":
            case "<>":
                return !Paths.eq(v, value);
            case ">":
                return v != null && Paths.compare(v, value) > 0;
            case ">=":
                return v != null && Paths.compare(v, value) >= 0;
            case "<":
                return v != null && Paths.compare(v, value) < 0;
            case "<=":
                return v != null && Paths.compare(v, value) <= 0;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "like":
                return v != null && like(v);
            case "not like":
                return v == null || !like(v);
            case "is null":
                return v == null || "".equals(v.toString().trim());
            case "is not null":
                return v != null && !"".equals(v.toString().trim());
            default:
                throw new IllegalArgumentException("operator not supported: " + cp);
        }
    }

    private boolean in(Object v) {
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        for (Object item : items) {
            if (Paths.eq(v, item)) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object v) {
        String regex = String.valueOf(value).replace("\\", "\\\\").replace(".", "\\.").replace("%", ".*").replace("_", ".");
        return String.valueOf(v).matches("(?s)" + regex);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + cp + " " + value);
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.getOp()).append(' ').append(nest.getFilter());
        }
        return sb.append(')').toString();
    }

    public static class QFilterNest implements Serializable {
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
