// Host stand-in (Kingdee platform): the view of a list (bos_list, bos_listf7): its rows, filters and selection.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Metadata;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final ControlFilters controlFilters = new ControlFilters();
    private List<DynamicObject> rows = new ArrayList<>();
    private final List<Object> selected = new ArrayList<>();
    private Object focusEntryPk = 0L;
    private final List<FilterColumn> columns = new ArrayList<>();

    public ListView(ListShowParameter param, FormView parent, JSONObject billMeta) {
        super(param, parent, billMeta);
    }

    private ListShowParameter listParam() {
        return (ListShowParameter) param;
    }

    @Override
    public String getEntityName() {
        return meta.containsKey("entity") ? meta.getString("entity") : getBillFormId();
    }

    @Override
    public String getKind() {
        return "list";
    }

    @Override
    public boolean open() {
        addPlugins(meta.getJSONArray("listPlugins"));
        addPlugins(new JSONArray(new ArrayList<>(listParam().getCustPlugins())));
        // a list form of its own ("listForm") has its own model, beside the rows of the bill
        createModel(meta.containsKey("listForm") ? meta.getString("listForm") : getEntityName());
        model.createNewData();
        EventObject e = new EventObject(this);
        fire(IFormPlugin::initialize);
        fire(p -> p.registerListener(e));
        fire(p -> p.afterCreateNewData(e));
        JSONArray filterFields = meta.getJSONArray("filters");
        // a column's default of the list metadata ("filterDefaults"), such as a date range code
        JSONObject filterDefaults = meta.containsKey("filterDefaults") ? meta.getJSONObject("filterDefaults") : new JSONObject();
        if (filterFields != null) {
            filterFields.forEach(f -> columns.add(newColumn(f.toString())));
        }
        columns.stream().filter(c -> filterDefaults.containsKey(c.getFieldName()))
                .forEach(c -> c.setDefaultValues(new ArrayList<>(filterDefaults.getJSONArray(c.getFieldName()))));
        FilterContainerInitArgs init = new FilterContainerInitArgs(this, columns);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(init);
            }
        });
        for (FilterColumn column : columns) {
            if (!column.getDefaultValues().isEmpty()) {
                controlFilters.getFilters().put(filterKey(column.getFieldName()), new ArrayList<>(column.getDefaultValues()));
            }
        }
        selected.addAll(listParam().getSelectedRows());
        if (listParam().getSelectedRow() != null) {
            selected.add(listParam().getSelectedRow());
        }
        refresh();
        bindData();
        return true;
    }

    /** A common filter column; one on a basedata property lists that basedata's records, as the plugins filter them. */
    private CommonFilterColumn newColumn(String field) {
        CommonFilterColumn column = new CommonFilterColumn(field);
        String ref = Metadata.refEntity(getEntityName(), field.substring(0, Math.max(field.lastIndexOf('.'), 0)));
        if (ref != null) {
            SetFilterEvent event = new SetFilterEvent(column, new ArrayList<>());
            fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).filterColumnSetFilter(event);
                }
            });
            String property = field.endsWith(".id") ? "name" : field.substring(field.lastIndexOf('.') + 1);
            for (DynamicObject obj : Query.find(ref, event.getQFilters().toArray(new QFilter[0]))) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(obj.getString(property)));
                item.setValue(String.valueOf(obj.getPkValue()));
                column.getComboItems().add(item);
            }
        }
        return column;
    }

    /** The key of a panel column's values: a basedata property's values are the basedata's ids. */
    public String filterKey(String field) {
        int dot = field.lastIndexOf('.');
        boolean property = dot > 0 && !field.endsWith(".id") && Metadata.refEntity(getEntityName(), field.substring(0, dot)) != null;
        return property ? field.substring(0, dot) + ".id" : field;
    }

    /** The filter of a panel column's values: a date column's are a range. */
    private QFilter columnFilter(String field, List<Object> values) {
        if ("date".equals(Metadata.entityType(getEntityName()).getFieldType(field))) {
            Date[] range = values.size() == 1 ? dateRange(values.get(0).toString())
                    : new Date[]{Store.date(values.get(0).toString()), Store.date(values.get(1).toString())};
            return new QFilter(field, ">=", range[0]).and(field, "<", new Date(range[1].getTime() + 86400000L));
        }
        return new QFilter(field, "in", values);
    }

    /** The days of a date range code: 13 today, 11 yesterday, 10 this week, 63 this month. */
    private static Date[] dateRange(String code) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        Date today = day.getTime();
        switch (code) {
            case "11":
                day.add(Calendar.DATE, -1);
                return new Date[]{day.getTime(), day.getTime()};
            case "10":
                day.setFirstDayOfWeek(Calendar.MONDAY);
                day.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                return new Date[]{day.getTime(), today};
            case "63":
                day.set(Calendar.DAY_OF_MONTH, 1);
                return new Date[]{day.getTime(), today};
            default:
                return new Date[]{today, today};
        }
    }

    /** Reads the rows again: the opening filters, the filter panel's values, then what setFilter adds. */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(listParam().getListFilterParameter().getQFilters());
        if (listParam().getListFilterParameter().getFilter() != null) {
            filters.add(listParam().getListFilterParameter().getFilter());
        }
        for (Map.Entry<String, List<Object>> filter : controlFilters.getFilters().entrySet()) {
            if (!filter.getValue().isEmpty()) {
                filters.add(columnFilter(filter.getKey(), filter.getValue()));
            }
        }
        SetFilterEvent event = new SetFilterEvent(this, filters);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(event);
            }
        });
        if (event.getMainOrgQFilter() != null) {
            event.getQFilters().add(event.getMainOrgQFilter());
        }
        rows = Query.find(getEntityName(), event.getQFilters().toArray(new QFilter[0]));
        Query.sort(rows, event.getOrderBy() != null ? event.getOrderBy() : listParam().getListFilterParameter().getOrderBy());
    }

    public List<FilterColumn> getFilterColumns() {
        return columns;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The user selects rows by pk; the first is the focused one. */
    public void select(List<Object> pks) {
        selected.clear();
        selected.addAll(pks);
        focusEntryPk = 0L;
    }

    /** The user focuses a line of the list: a row, and the entry row it shows. */
    public void focus(Object pk, Object entryPk) {
        select(Collections.singletonList(pk));
        focusEntryPk = entryPk;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        if (selected.isEmpty()) {
            return null;
        }
        ListSelectedRow row = getSelectedRows().get(0);
        row.setEntryPrimaryKeyValue(focusEntryPk);
        return row;
    }

    @Override
    public void clearSelection() {
        selected.clear();
    }

    @Override
    public Object getFocusRowPkId() {
        return selected.isEmpty() ? null : selected.get(0);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection collection = new ListSelectedRowCollection();
        for (Object pk : selected) {
            DynamicObject row = rows.stream().filter(r -> kd.bos.host.Paths.eq(r.getPkValue(), pk)).findFirst().orElse(null);
            ListSelectedRow selectedRow = new ListSelectedRow(row == null ? pk : row.getPkValue(),
                    row == null ? null : row.getString("number"), row == null ? null : row.getString("name"));
            selectedRow.setRowKey(rows.indexOf(row));
            collection.add(selectedRow);
        }
        return collection;
    }

    @Override
    public String getBillFormId() {
        return listParam().getBillFormId();
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }
}
