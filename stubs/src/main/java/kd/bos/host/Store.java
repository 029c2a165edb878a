// Host stand-in: the in-memory database, one map per table (entity alias), pk -> stored record.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class Store {
    private static final Map<String, Map<Object, Map<String, Object>>> tables = new HashMap<>();
    /** New records are numbered from here on: the platform's ids are long ones, above 2^31. */
    private static final long FIRST_ID = 100000000000L;
    private static final AtomicLong ids = new AtomicLong(FIRST_ID);

    public static synchronized void clear() {
        tables.clear();
        ids.set(FIRST_ID);
    }

    public static long genId() {
        return ids.incrementAndGet();
    }

    private static Map<Object, Map<String, Object>> table(String entity) {
        return tables.computeIfAbsent(EntityMetadataCache.getDataEntityType(entity).getAlias(), k -> new LinkedHashMap<>());
    }

    public static Object pk(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return Long.valueOf((String) pk);
        }
        return pk;
    }

    private static boolean blank(Object pk) {
        return pk == null || "".equals(pk) || Long.valueOf(0).equals(pk(pk));
    }

    /** Saves a copy: entries copied, references kept by pk; gives new records and rows their ids. */
    public static synchronized Object save(DynamicObject obj) {
        if (blank(obj.getPkValue())) {
            obj.set("id", genId());
        }
        Map<String, Object> stored = stored(obj);
        stored.keySet().removeAll(Metadata.nodb(obj.getDataEntityType().getName()));
        table(obj.getDataEntityType().getName()).put(pk(obj.getPkValue()), stored);
        return obj.getPkValue();
    }

    private static Map<String, Object> stored(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object value = e.getValue();
            String refEntity = obj.getDataEntityType().getRefEntity(e.getKey());
            if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                value = blank(ref.getPkValue()) ? null : new Ref(ref.getDataEntityType().getName(), pk(ref.getPkValue()));
            } else if (refEntity != null && !(value instanceof Ref) && !(value instanceof DynamicObjectCollection) && value != null) {
                // a basedata field set to a pk keeps the reference
                value = new Ref(refEntity, pk(value));
            } else if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (blank(row.getPkValue())) {
                        row.set("id", genId());
                    }
                    if (row.get("seq") == null) {
                        row.set("seq", seq);
                    }
                    seq++;
                    rows.add(stored(row));
                }
                value = rows;
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            map.put(e.getKey(), value);
        }
        return map;
    }

    /** A fresh copy of the record, or null; its references resolve when read. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        Map<String, Object> map = table(entity).get(pk(pk));
        return map == null ? null : fresh(EntityMetadataCache.getDataEntityType(entity), map);
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject fresh(DynamicObjectType type, Map<String, Object> map) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object value = e.getValue();
            if (value instanceof List) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Map<String, Object> row : (List<Map<String, Object>>) value) {
                    rows.add(fresh(rows.getDynamicObjectType(), row));
                }
                value = rows;
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            obj.set(e.getKey(), value);
        }
        return obj;
    }

    /** Fresh copies of all the records of an entity, in the order saved. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        for (Map<String, Object> map : table(entity).values()) {
            list.add(fresh(type, map));
        }
        return list;
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(pk(pk)) != null;
    }

    /** The stored rows of every table, by table (the SQL stand-in copies them into its database and back). */
    static Map<String, Map<Object, Map<String, Object>>> tables() {
        return tables;
    }

    /** A copy of every table, for a transaction to put back on rollback. */
    public static synchronized Object snapshot() {
        // Rollback puts back every table, so changes made by other threads since the snapshot are
        // lost too. A real database rolls back only the transaction's own changes.
        return copy(tables);
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables.clear();
        tables.putAll((Map<String, Map<Object, Map<String, Object>>>) copy(snapshot));
    }

    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, copy(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(copy(v)));
            return list;
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    /** Builds a record from console or test JSON; a reference is {"$entity": NAME, "id": PK}. */
    public static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (String key : json.keySet()) {
            obj.set(key, convert(type, key, json.get(key)));
        }
        return obj;
    }

    /** Converts a JSON value to the field's type. */
    public static Object convert(DynamicObjectType type, String field, Object json) {
        String fieldType = type.getFieldType(field);
        String refEntity = type.getRefEntity(field);
        if (json == null) {
            return null;
        }
        if (json instanceof JSONObject) {
            JSONObject obj = (JSONObject) json;
            return obj.containsKey("$entity") ? new Ref(obj.getString("$entity"), pk(obj.get("id"))) : fromJson(new DynamicObjectType(field, null), obj);
        }
        if (json instanceof JSONArray) {
            DynamicObjectType rowType = type.getEntries().get(field);
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType != null ? rowType : new DynamicObjectType(field, null));
            for (Object item : (JSONArray) json) {
                if (item instanceof JSONObject && !((JSONObject) item).containsKey("$entity")) {
                    rows.add(fromJson(rows.getDynamicObjectType(), (JSONObject) item));
                } else {
                    rows.addNew().set("fbasedataid", item instanceof JSONObject ? convert(type, field, item) : new Ref(refEntity, pk(item)));
                }
            }
            return rows;
        }
        if (refEntity != null) {
            return new Ref(refEntity, pk(json));
        }
        String text = json.toString();
        switch (fieldType) {
            case "decimal":
                return new BigDecimal(text);
            case "long":
                return Long.valueOf(text);
            case "boolean":
                return "1".equals(text) || "true".equalsIgnoreCase(text);
            case "date":
                return date(text);
            case "text":
                if (json instanceof Integer || json instanceof Long) {
                    return ((Number) json).longValue();
                }
                if (json instanceof BigDecimal || json instanceof Boolean) {
                    return json;
                }
                return text.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?") ? date(text) : text;
            default:
                return text;
        }
    }

    /** A date as yyyy-MM-dd[ HH:mm:ss], or as days from today: today, today-3, today+1. */
    public static Date date(String text) {
        if (text.matches("today([-+]\\d+)?")) {
            Calendar day = Calendar.getInstance();
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            day.add(Calendar.DATE, text.length() > 5 ? Integer.parseInt(text.substring(5).replace("+", "")) : 0);
            return day.getTime();
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text);
        }
    }
}
