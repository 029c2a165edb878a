// Host stand-in (Kingdee platform): a map-backed data object typed by a DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Ref;
import kd.bos.host.Store;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The raw values, references not resolved. */
    public Map<String, Object> values() {
        return values;
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    public Object get(String name) {
        if ("boolean".equals(type.getFieldType(name))) {
            // a boolean property reads as true or false, whatever was set ("1", "0", or nothing)
            Object value = values.get(name);
            return value instanceof Boolean ? value : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
        }
        if (values.containsKey(name)) {
            Object value = values.get(name);
            if (value instanceof Ref) {
                value = Store.load(((Ref) value).getEntity(), ((Ref) value).getPk());
                values.put(name, value);
            }
            return value;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id")) {
            String ref = name.substring(0, name.length() - 3);
            Object value = values.get(ref);
            if (value instanceof Ref) {
                return ((Ref) value).getPk();
            }
            if (value instanceof DynamicObject) {
                return ((DynamicObject) value).getPkValue();
            }
        }
        if (type.getEntries().containsKey(name) || type.getFieldType(name).startsWith("mulbasedata")) {
            return getDynamicObjectCollection(name);
        }
        return null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || "".equals(value) ? 0L : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return value == null ? BigDecimal.ZERO : (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    /** A date; a date set as text (yyyy-MM-dd[ HH:mm:ss]) is read as that date. */
    public Date getDate(String name) {
        Object value = get(name);
        return value instanceof String ? Store.date((String) value) : (Date) value;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value == null) {
            DynamicObjectType rowType = type.getEntries().get(name);
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType != null ? rowType : new DynamicObjectType(name, null));
            values.put(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) value;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
