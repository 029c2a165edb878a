// Host stand-in (Kingdee platform): the view of a list (bos_list, bos_listf7): its rows, filters and selection.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Query;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final ControlFilters controlFilters = new ControlFilters();
    private List<DynamicObject> rows = new ArrayList<>();
    private final List<Object> selected = new ArrayList<>();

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
        createModel(getEntityName());
        model.createNewData();
        EventObject e = new EventObject(this);
        fire(IFormPlugin::initialize);
        fire(p -> p.registerListener(e));
        List<FilterColumn> columns = new ArrayList<>();
        JSONArray filterFields = meta.getJSONArray("filters");
        if (filterFields != null) {
            filterFields.forEach(f -> columns.add(new CommonFilterColumn(f.toString())));
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(this, columns);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(init);
            }
        });
        for (FilterColumn column : columns) {
            if (!column.getDefaultValues().isEmpty()) {
                controlFilters.getFilters().put(column.getFieldName(), new ArrayList<>(column.getDefaultValues()));
            }
        }
        if (listParam().getSelectedRow() != null) {
            selected.add(listParam().getSelectedRow());
        }
        refresh();
        bindData();
        return true;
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
                filters.add(new QFilter(filter.getKey(), "in", filter.getValue()));
            }
        }
        SetFilterEvent event = new SetFilterEvent(this, filters);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(event);
            }
        });
        rows = Query.find(getEntityName(), event.getQFilters().toArray(new QFilter[0]));
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The user selects rows by pk; the first is the focused one. */
    public void select(List<Object> pks) {
        selected.clear();
        selected.addAll(pks);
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
            collection.add(new ListSelectedRow(row == null ? pk : row.getPkValue(),
                    row == null ? null : row.getString("number"), row == null ? null : row.getString("name")));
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
