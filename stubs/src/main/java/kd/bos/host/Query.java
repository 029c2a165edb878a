// Host stand-in: runs a query on the store: filter, flat rows keyed by the selected paths or their aliases, order.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class Query {
    private static final Pattern CASE = Pattern.compile("case when (.+) then (\\S+) else (\\S+) end");
    private static final Pattern CONDITION = Pattern.compile("(\\S+)\\s*(!=|<>|>=|<=|=|>|<)\\s*'?([^']*)'?");

    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        QFilter where = Metadata.where(entity);
        for (DynamicObject obj : Store.all(entity)) {
            if ((where == null || where.test(obj)) && matches(obj, filters)) {
                found.add(obj);
            }
        }
        return found;
    }

    public static boolean matches(DynamicObject obj, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** "a.b c" and "a.b as c" select a.b under the name c; "case when x = 'v' [and ...] then 1 else 0 end c" too. */
    public static Map<String, String> columns(String select) {
        Map<String, String> columns = new LinkedHashMap<>();
        for (String item : select.split(",")) {
            Matcher expression = CASE.matcher(item.trim());
            if (expression.lookingAt()) {
                columns.put(item.trim().substring(expression.end()).trim(), expression.group());
                continue;
            }
            String[] parts = item.trim().split("\\s+(as\\s+)?", 2);
            if (!parts[0].isEmpty()) {
                columns.put(parts.length > 1 ? parts[1].trim() : parts[0], parts[0]);
            }
        }
        return columns;
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        Map<String, String> columns = columns(select);
        DynamicObjectType rowType = new DynamicObjectType(entity, null);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        List<DynamicObject> found = find(entity, filters);
        // ordered by the records' paths first, so that an order field need not be selected
        sort(found, orderBy, (obj, path) -> {
            List<Object> values = Paths.values(obj, path);
            return values.isEmpty() ? null : values.get(0);
        });
        for (DynamicObject obj : found) {
            // one row per combination of the rows of the entries that the columns run through
            Set<String> entries = new LinkedHashSet<>();
            for (String path : columns.values()) {
                String head = path.split("\\.")[0];
                if (obj.get(head) instanceof DynamicObjectCollection && path.contains(".")) {
                    entries.add(head);
                }
            }
            List<Map<String, DynamicObject>> combos = new ArrayList<>();
            combos.add(new LinkedHashMap<>());
            for (String entry : entries) {
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                DynamicObjectCollection entryRows = obj.getDynamicObjectCollection(entry);
                for (Map<String, DynamicObject> combo : combos) {
                    for (DynamicObject entryRow : entryRows.isEmpty() ? java.util.Collections.<DynamicObject>singletonList(null) : entryRows) {
                        Map<String, DynamicObject> c = new LinkedHashMap<>(combo);
                        c.put(entry, entryRow);
                        next.add(c);
                    }
                }
                combos = next;
            }
            for (Map<String, DynamicObject> combo : combos) {
                DynamicObject row = new DynamicObject(rowType);
                for (Map.Entry<String, String> column : columns.entrySet()) {
                    String path = column.getValue();
                    if (path.startsWith("case when")) {
                        row.set(column.getKey(), caseWhen(obj, path));
                        continue;
                    }
                    String head = path.split("\\.")[0];
                    List<Object> values = combo.containsKey(head)
                            ? (combo.get(head) == null ? new ArrayList<>() : Paths.values(combo.get(head), path.substring(head.length() + 1)))
                            : Paths.values(obj, path);
                    row.set(column.getKey(), values.isEmpty() ? null : values.get(0));
                }
                rows.add(row);
            }
        }
        sort(rows, orderBy);
        return rows;
    }

    private static Object caseWhen(DynamicObject obj, String expression) {
        Matcher m = CASE.matcher(expression);
        m.matches();
        // Conditions may be joined only by and. Any other condition throws, where a real SQL case
        // expression accepts any condition.
        for (String condition : m.group(1).split("\\s+and\\s+")) {
            Matcher c = CONDITION.matcher(condition.trim());
            if (!c.matches()) {
                throw new IllegalArgumentException("condition not supported: " + condition);
            }
            if (!new QFilter(c.group(1), c.group(2), c.group(3)).test(obj)) {
                return Long.valueOf(m.group(3));
            }
        }
        return Long.valueOf(m.group(2));
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        sort(rows, orderBy, DynamicObject::get);
    }

    private static void sort(List<DynamicObject> rows, String orderBy, BiFunction<DynamicObject, String, Object> value) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> Paths.compare(value.apply(a, parts[0]), value.apply(b, parts[0]));
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        rows.sort(order);
    }
}
