/*
 * Base for dynamic-form list plugins; it routes the filter panel's events to hooks that subclasses
 * may override. registerListener binds the filtercontainerap control to the subclass's entity and
 * registers this plugin for the panel's init, search and F7 events. The search and F7 events are
 * forwarded to filterSearchClickEvent and filterContainerBeforeF7Select, which do nothing unless
 * overridden. Subclasses supply getEntityName and fillPageData. getQFilterFromPagCache reads
 * filters saved as JSON under the page-cache key qfilters.
 */
package kd.tmc.fbp.formplugin.dync;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.FilterContainer;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 动态表单列表插件基类：过滤面板（filtercontainerap）的初始化、查询和F7事件，由子类按过滤条件填充页面数据
 */
public abstract class AbstractTmcDyncListPlugin extends AbstractFormPlugin
        implements FilterContainerInitListener, SearchClickListener, BeforeFilterF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The form must contain a control with this key. getEntityName is called here at listener
        // registration, so a subclass must be able to answer it that early.
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.setEntityId(this.getEntityName());
        filterContainer.addFilterContainerInitListener(this);
        filterContainer.addSearchClickListener(this);
        filterContainer.addBeforeF7SelectListener(this);
    }

    /**
     * 过滤面板初始化
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent event) {
    }

    /**
     * 过滤面板初始化（列表参数形式）
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    /**
     * Search handling belongs in filterSearchClickEvent; overriding search itself bypasses that
     * hook.
     */
    @Override
    public void search(SearchClickEvent event) {
        this.filterSearchClickEvent(event);
    }

    /**
     * 过滤面板查询
     */
    public void filterSearchClickEvent(SearchClickEvent event) {
    }

    /**
     * Forwards to filterContainerBeforeF7Select, where subclasses adjust the F7 before it opens.
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        this.filterContainerBeforeF7Select(event);
    }

    /**
     * 过滤面板字段F7打开前
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    /**
     * 过滤面板的过滤方案所属实体
     */
    protected abstract String getEntityName();

    /**
     * 按页面缓存的过滤条件填充页面数据
     */
    protected abstract void fillPageData();

    /**
     * 页面缓存（qfilters）中序列化的过滤条件
     */
    protected List<QFilter> getQFilterFromPagCache() {
        // Returns an empty list, never null, when nothing is cached.
        List<QFilter> filters = new ArrayList<>();
        String qfiltersStr = this.getPageCache().get("qfilters");
        if (qfiltersStr != null) {
            // The cached value is a JSON list of strings, each one QFilter's serialized form, and
            // the list order is kept.
            for (String qfilterStr : SerializationUtils.fromJsonStringToList(qfiltersStr, String.class)) {
                filters.add(QFilter.fromSerializedString(qfilterStr));
            }
        }
        return filters;
    }
}
