// Host stand-in: the forms' and entities' metadata, read once from forms.json on the class path.
package kd.bos.host;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class Metadata {
    private static JSONObject root;
    private static final Map<String, MainEntityType> types = new HashMap<>();

    private static synchronized JSONObject root() {
        if (root == null) {
            try (InputStream in = Metadata.class.getResourceAsStream("/forms.json")) {
                root = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("forms.json cannot be read", e);
            }
        }
        return root;
    }

    public static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** A form's metadata: entity, kind, plugins, listPlugins, controls, ops; an empty object for an unknown form. */
    public static JSONObject form(String formId) {
        JSONObject form = root().getJSONObject("forms").getJSONObject(formId);
        return form == null ? new JSONObject() : form;
    }

    public static synchronized MainEntityType entityType(String name) {
        MainEntityType type = types.get(name);
        if (type == null) {
            JSONObject meta = root().getJSONObject("entities").getJSONObject(name);
            String table = name;
            // "like": another entity over the same table, whose fields this one shares
            if (meta != null && meta.containsKey("like")) {
                table = meta.getString("like");
                meta = root().getJSONObject("entities").getJSONObject(table);
            }
            String alias = meta != null && meta.containsKey("alias") ? meta.getString("alias") : "t_" + table;
            type = new MainEntityType(name, alias);
            if (meta != null) {
                fill(type, meta.getJSONObject("fields"));
                JSONObject entries = meta.getJSONObject("entries");
                if (entries != null) {
                    for (String entry : entries.keySet()) {
                        DynamicObjectType rowType = new DynamicObjectType(entry, null);
                        fill(rowType, entries.getJSONObject(entry));
                        type.getEntries().put(entry, rowType);
                    }
                }
            }
            types.put(name, type);
        }
        return type;
    }

    /** The entity that a dotted path of references leads to from the entity, or null when it is not a reference. */
    public static String refEntity(String entity, String path) {
        for (String field : path.isEmpty() ? new String[0] : path.split("\\.")) {
            entity = entity == null ? null : entityType(entity).getRefEntity(field);
        }
        return path.isEmpty() ? null : entity;
    }

    /** The default values of an entity's new data (forms.json "defaults"). */
    public static Map<String, Object> defaults(String name) {
        JSONObject meta = root().getJSONObject("entities").getJSONObject(name);
        JSONObject defaults = meta == null ? null : meta.getJSONObject("defaults");
        return defaults == null ? Collections.<String, Object>emptyMap() : defaults;
    }

    /** The fields of an entity that its form shows but the store does not keep (forms.json "nodb"). */
    public static List<String> nodb(String name) {
        JSONObject meta = root().getJSONObject("entities").getJSONObject(name);
        JSONArray fields = meta == null ? null : meta.getJSONArray("nodb");
        return fields == null ? Collections.<String>emptyList() : fields.toJavaList(String.class);
    }

    /** The condition that the rows of an entity meet among those of its table (forms.json "where"), or null. */
    public static QFilter where(String name) {
        JSONObject meta = root().getJSONObject("entities").getJSONObject(name);
        JSONArray where = meta == null ? null : meta.getJSONArray("where");
        return where == null ? null : new QFilter(where.getString(0), where.getString(1), where.get(2));
    }

    private static void fill(DynamicObjectType type, JSONObject fields) {
        if (fields != null) {
            for (String field : fields.keySet()) {
                type.getFields().put(field, fields.getString(field));
            }
        }
    }
}
