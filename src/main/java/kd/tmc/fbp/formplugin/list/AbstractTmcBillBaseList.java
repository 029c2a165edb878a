package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.ControlFilters;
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
            evt.setCancel(true);
        }
    }

    /**
     * 选中行的主键
     */
    protected List<Long> getSelectedIdList() {
        List<Long> ids = new ArrayList<>();
        for (Object pk : getSelectedRows().getPrimaryKeyValues()) {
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
