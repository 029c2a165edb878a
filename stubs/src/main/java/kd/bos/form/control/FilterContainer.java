// Host stand-in (Kingdee platform): the filter panel of a dynamic form, with the columns of its entity's filter scheme.
package kd.bos.form.control;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** Its columns are forms.json "filters" of the entity's form; set up once the form is shown, then searched and looked up. */
public class FilterContainer extends Control {
    private String entityId;
    private final List<FilterColumn> columns = new ArrayList<>();
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<SearchClickListener> searchListeners = new ArrayList<>();
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();

    /** The entity whose filter scheme the panel shows. */
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchListeners.add(listener);
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public List<FilterColumn> getColumns() {
        return columns;
    }

    /**
     * The panel is shown: its columns, a basedata property's listing that basedata's records; then its listeners.
     * Shown again, it is a later request's: the platform's plugins there are new, with no field an earlier one set.
     */
    public void init() {
        if (!columns.isEmpty()) {
            columns.clear();
            initListeners.forEach(FilterContainer::renew);
        }
        JSONArray fields = Metadata.form(entityId).getJSONArray("filters");
        for (Object field : fields == null ? new JSONArray() : fields) {
            columns.add(newColumn(field.toString()));
        }
        FilterContainerInitEvent event = new FilterContainerInitEvent(this, columns);
        initListeners.forEach(l -> l.filterContainerInit(event));
    }

    private static void renew(Object plugin) {
        try {
            Object fresh = plugin.getClass().getDeclaredConstructor().newInstance();
            for (Class<?> type = plugin.getClass(); !type.getName().startsWith("kd.bos."); type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(plugin, field.get(fresh));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private CommonFilterColumn newColumn(String field) {
        CommonFilterColumn column = new CommonFilterColumn(field);
        int dot = field.lastIndexOf('.');
        String ref = dot < 0 ? null : Metadata.refEntity(entityId, field.substring(0, dot));
        if (ref != null) {
            column.setFilterFieldName(field.substring(0, dot) + ".id");
            for (DynamicObject obj : Query.find(ref, null)) {
                column.getComboItems().add(new ComboItem(new LocaleString(obj.getString(field.substring(dot + 1))), String.valueOf(obj.getPkValue())));
            }
        }
        return column;
    }

    /** The column of a field name or of the field it filters. */
    private FilterColumn column(String field) {
        return columns.stream().filter(c -> c.getFieldName().equals(field) || c.getFilterFieldName().equals(field)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no filter column " + field));
    }

    /**
     * The user sets a column's values and searches: a new request, whose columns are built afresh from the metadata and
     * hold the values the client shows; the listeners get the panel's values (strings, as picked) and conditions.
     */
    public void search(String field, List<Object> picked) {
        List<Object> values = Host.strings(picked);
        Map<String, List<Object>> shown = new HashMap<>();
        columns.forEach(c -> shown.put(c.getFilterFieldName(), c.getDefaultValues()));
        shown.put(column(field).getFilterFieldName(), values);
        init();
        for (FilterColumn column : columns) {
            List<Object> value = shown.get(column.getFilterFieldName());
            column.setDefaultValues(value == null ? value : new ArrayList<>(value));
        }
        FilterColumn changed = column(field);
        FilterParameter parameter = new FilterParameter();
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        for (FilterColumn column : columns) {
            List<Object> value = column.getDefaultValues() == null || column.getDefaultValues().isEmpty()
                    ? Arrays.asList((Object) "") : new ArrayList<>(column.getDefaultValues());
            custom.add(filter(column.getFilterFieldName(), value));
            if (!"".equals(value.get(0))) {
                parameter.getQFilters().add(condition(column.getFilterFieldName(), value));
            }
        }
        Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();
        filterValues.put("customfilter", custom);
        SearchClickEvent event = new SearchClickEvent(this, parameter, filterValues, filter(changed.getFilterFieldName(), values));
        searchListeners.forEach(l -> l.search(event));
    }

    private static Map<String, List<Object>> filter(String field, List<Object> values) {
        Map<String, List<Object>> filter = new HashMap<>();
        filter.put("FieldName", Arrays.asList((Object) field));
        filter.put("Value", values);
        return filter;
    }

    /** A date column's two values are a range of days, any other column's values a list. */
    private QFilter condition(String field, List<Object> values) {
        if ("date".equals(Metadata.entityType(entityId).getFieldType(field)) && values.size() == 2) {
            Date end = Store.date(values.get(1).toString());
            return new QFilter(field, ">=", Store.date(values.get(0).toString())).and(field, "<", new Date(end.getTime() + 86400000L));
        }
        return new QFilter(field, "in", values);
    }

    /** The user opens the lookup list of a column: the rows picked there become its values. */
    public void f7(String field) {
        FilterColumn column = column(field);
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, column.getFilterFieldName());
        f7Listeners.forEach(l -> l.beforeF7Select(event));
        String path = column.getFilterFieldName().substring(0, column.getFilterFieldName().lastIndexOf('.'));
        Host.lookUp(getView(), event.getRefEntityId() != null ? event.getRefEntityId() : Metadata.refEntity(entityId, path),
                event.getQfilters(), field, picked -> search(field, picked));
    }
}
