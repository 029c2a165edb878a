// Host stand-in: a list's export: the forms.json "exports" columns, queried with the fields list plugins add and filled by them, written one line per entry row.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;

public class Export {
    public static void run(ListView view) {
        List<String> columns = view.getMeta().getJSONArray("exports").toJavaList(String.class);
        BeforeQueryOfExportEvent before = new BeforeQueryOfExportEvent(view, String.join(",", columns));
        view.fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeQueryOfExport(before);
            }
        });
        List<String> fields = Arrays.asList(before.getSelectFields().split(","));
        DynamicObject[] values = new DynamicObject[view.getRows().size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = query(Store.load(view.getEntityName(), view.getRows().get(i).getPkValue()), fields);
        }
        AfterQueryOfExportEvent after = new AfterQueryOfExportEvent(view, values);
        view.fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).afterQueryOfExport(after);
            }
        });
        Host.print("exported " + values.length + " rows of " + view.getBillFormId() + ":");
        String entry = columns.stream().map(c -> Metadata.entityType(view.getEntityName()).getEntryOf(c)).filter(e -> e != null).findFirst().orElse(null);
        for (DynamicObject value : values) {
            for (DynamicObject row : entry == null ? new DynamicObject[]{null} : value.getDynamicObjectCollection(entry).toArray(new DynamicObject[0])) {
                Map<String, Object> line = new LinkedHashMap<>();
                for (String column : columns) {
                    List<Object> found = Paths.values(row != null && row.getDataEntityType().getFields().containsKey(column) ? row : value, column);
                    line.put(column, found.isEmpty() ? null : found.get(0));
                }
                Host.print("  " + Json.text(line));
            }
        }
    }

    /** The record as the export query reads it: its id and the selected fields (a dotted path selects its reference). */
    private static DynamicObject query(DynamicObject obj, List<String> fields) {
        DynamicObjectType type = obj.getDataEntityType();
        DynamicObject value = new DynamicObject(type);
        value.set("id", obj.getPkValue());
        for (String field : fields) {
            String name = field.trim().split("\\.")[0];
            String entry = type.getEntryOf(name);
            if (entry == null) {
                value.set(name, obj.values().get(name));
                continue;
            }
            List<DynamicObject> rows = new ArrayList<>(value.getDynamicObjectCollection(entry));
            DynamicObjectCollection source = obj.getDynamicObjectCollection(entry);
            for (int i = 0; i < source.size(); i++) {
                DynamicObject row = i < rows.size() ? rows.get(i) : value.getDynamicObjectCollection(entry).addNew();
                row.set("id", source.get(i).getPkValue());
                row.set(name, source.get(i).values().get(name));
            }
        }
        return value;
    }
}
