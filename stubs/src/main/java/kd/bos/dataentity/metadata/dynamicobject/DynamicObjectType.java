// Host stand-in (Kingdee platform): the type of a map-backed DynamicObject, read from forms.json "entities".
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {
    private final String name;
    private final String alias;
    /** field -> type: text, boolean, decimal, date, long, basedata:ENTITY, mulbasedata:ENTITY */
    private final Map<String, String> fields = new LinkedHashMap<>();
    /** entry name -> type of its rows */
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    public DynamicObjectType(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public Map<String, DynamicObjectType> getEntries() {
        return entries;
    }

    /** The properties of the type: its primary key (id), its fields, then its entries. */
    public List<IDataEntityProperty> getProperties() {
        List<IDataEntityProperty> properties = new ArrayList<>();
        properties.add(() -> "id");
        for (String name : fields.keySet()) {
            properties.add(() -> name);
        }
        for (String name : entries.keySet()) {
            properties.add(() -> name);
        }
        return properties;
    }

    public String getFieldType(String field) {
        String type = fields.get(field);
        return type == null ? "text" : type;
    }

    /** The entity a basedata or mulbasedata field refers to, else null. */
    public String getRefEntity(String field) {
        String type = getFieldType(field);
        int i = type.indexOf(':');
        return i < 0 ? null : type.substring(i + 1);
    }

    /** The entry holding the field (or the reference that x_id reads), or null for a header field. */
    public String getEntryOf(String field) {
        for (Map.Entry<String, DynamicObjectType> e : entries.entrySet()) {
            if (e.getValue().fields.containsKey(field) || field.endsWith("_id") && e.getValue().getRefEntity(field.substring(0, field.length() - 3)) != null) {
                return e.getKey();
            }
        }
        return null;
    }
}
