/*
 * Wraps a list show parameter so its filters and parent page can be adjusted before the list
 * opens.
 */
package kd.tmc.bei.common.helper;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 列表打开参数的包装
 */
public class LspWapper {
    private final ListShowParameter listShowParameter;

    public LspWapper(ListShowParameter listShowParameter) {
        this.listShowParameter = listShowParameter;
    }

    /**
     * 以给定的过滤条件替换列表的默认过滤条件
     */
    public void coverFilters(List<QFilter> filters) {
        // Clears the existing filters first, so only the given ones remain. An empty list leaves
        // no filters at all.
        listShowParameter.getListFilterParameter().getQFilters().clear();
        listShowParameter.getListFilterParameter().getQFilters().addAll(filters);
    }

    /**
     * 在父页面所在的页面中打开
     */
    public void setStyleWithParentView(IFormView parentView) {
        listShowParameter.setParentPageId(parentView.getPageId());
    }
}
