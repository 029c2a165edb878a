/*
 * Base list plugin shared by subclasses. An overridable switch cancels the double-click open after
 * the platform handler has run. Each search stores the filter panel's company and bank selections
 * in the page cache as JSON. Helpers return the selected rows' primary keys as Longs and the list
 * view's control filters.
 */
package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 资金列表插件基类
 */
public abstract class AbstractTmcBillBaseList extends AbstractListPlugin {
    /**
     * 是否禁用双击打开单据
     */
    protected boolean disableDoubleClick() {
        return false;
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        if (this.disableDoubleClick()) {
            // The cancel is set only after super has run, so a subclass that returns true from
            // disableDoubleClick keeps the bill from opening.
            evt.setCancel(true);
        }
    }

    /**
     * 查询时缓存过滤面板选中的组织、银行（JSON ID列表），供银行账号下拉取数
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        List<Object> fields = args.getCurrentCommonFilter().get("FieldName");
        List<Object> values = args.getCurrentCommonFilter().get("Value");
        // Field names and values are parallel lists, so a field's index picks its value. An absent
        // field stores an empty JSON array, which replaces any earlier selection.
        int orgIndex = fields.indexOf("company.id");
        int bankIndex = fields.indexOf("bank.bank_cate.id");
        getPageCache().put("selectedOrgIdList", JSON.toJSONString(orgIndex < 0 ? new ArrayList<>() : values.get(orgIndex)));
        getPageCache().put("selectedBankIdList", JSON.toJSONString(bankIndex < 0 ? new ArrayList<>() : values.get(bankIndex)));
    }

    /**
     * 选中行的主键
     */
    protected List<Long> getSelectedIdList() {
        List<Long> ids = new ArrayList<>();
        for (Object pk : getSelectedRows().getPrimaryKeyValues()) {
            // Each key is parsed from its string form, so a non-numeric key throws
            // NumberFormatException.
            ids.add(Long.valueOf(pk.toString()));
        }
        return ids;
    }

    /**
     * 列表过滤面板的过滤值
     */
    protected ControlFilters getControlFilters() {
        return ((IListView) this.getView()).getControlFilters();
    }
}
