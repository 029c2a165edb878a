// Host stand-in: the client session: open pages, messages shown, confirm boxes, and the user's actions on the current page.
package kd.bos.host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import gateway.BankGateway;
import imaging.ImageSystem;
import ocr.OcrEngine;
import ukey.UserKey;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.entity.cache.AppCache;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.chart.PieChart;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterContainer;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.container.Tab;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.mvc.list.ListView;
import kd.bos.mutex.DataMutex;

public class Host {
    public static PrintStream out = System.out;
    private static final List<FormView> open = new ArrayList<>();
    private static final Map<String, FormView> pages = new LinkedHashMap<>();
    private static final List<String> messages = new ArrayList<>();
    private static FormView confirmView;
    private static ConfirmCallBackListener confirmListener;
    private static int pageSeq;
    private static final List<Runnable> background = new ArrayList<>();
    private static boolean held;

    /** Forgets every page, record, cache, grant and parameter: a new session. */
    public static synchronized void reset() {
        Store.clear();
        PageCache.clearAll();
        open.clear();
        pages.clear();
        messages.clear();
        confirmView = null;
        confirmListener = null;
        pageSeq = 0;
        background.clear();
        held = false;
        RequestContext.set(new RequestContext());
        SystemParamServiceHelper.clear();
        PermissionServiceHelper.clear();
        ScheduleServiceHelper.clear();
        TaskClientProxy.clear();
        BankGateway.clear();
        Uploads.clear();
        AppCache.clearAll();
        CacheFactory.getCommonCacheFactory().getTempFileCache().clear();
        OcrEngine.clear();
        ImageSystem.clear();
        CodeRuleServiceHelper.clear();
        FileServiceFactory.getImageFileService().clear();
        DataMutex.clear();
    }

    /** Background work, run when the user's current action is done. */
    public static void later(Runnable runnable) {
        background.add(runnable);
    }

    /** Background work waits (a busy server) until released. */
    public static void hold(boolean held) {
        Host.held = held;
    }

    /** Runs the background work that the user's last action started. */
    public static void runBackground() {
        while (!held && !background.isEmpty()) {
            background.remove(0).run();
        }
    }

    public static void print(String line) {
        if (out != null) {
            out.println(line);
        }
    }

    /** The messages shown so far, each as "kind: text". */
    public static List<String> messages() {
        return messages;
    }

    public static void message(FormView view, String kind, String text) {
        messages.add(kind + ": " + text);
        String key = ResManager.keyOf(text);
        print("[" + kind + "] " + text + (key == null ? "" : "  (" + key + ")"));
    }

    public static FormView open(FormShowParameter param, FormView parent) {
        param.setPageId("page" + (++pageSeq));
        if (param.getAppId() == null) {
            param.setAppId("bei");
        }
        if (param instanceof BillShowParameter && ((BillShowParameter) param).getPkId() != null && param.getStatus() == OperationStatus.ADDNEW) {
            param.setStatus(OperationStatus.EDIT);
        }
        if (param.getCaption() == null) {
            param.setCaption(Metadata.form(param instanceof ListShowParameter ? ((ListShowParameter) param).getBillFormId() : param.getFormId()).getString("caption"));
        }
        FormView view = param instanceof ListShowParameter
                ? new ListView((ListShowParameter) param, parent, Metadata.form(((ListShowParameter) param).getBillFormId()))
                : new FormView(param, parent, Metadata.form(param.getFormId()));
        pages.put(param.getPageId(), view);
        open.add(view);
        print("opened " + param.getFormId() + (view instanceof ListView ? " of " + ((ListView) view).getBillFormId() : "")
                + (param instanceof BillShowParameter && ((BillShowParameter) param).getPkId() != null ? " #" + ((BillShowParameter) param).getPkId() : "")
                + " (" + param.getPageId() + ", " + param.getStatus() + ")" + (param.getCustomParams().isEmpty() ? "" : " " + Json.text(param.getCustomParams())));
        if (!view.open()) {
            open.remove(view);
            pages.remove(param.getPageId());
            print("not opened " + param.getFormId());
            return null;
        }
        return view;
    }

    public static FormView page(String pageId) {
        return pages.get(pageId);
    }

    public static FormView current() {
        if (open.isEmpty()) {
            throw new IllegalStateException("no form is open");
        }
        return open.get(open.size() - 1);
    }

    /** A form closes: its parent's close callback gets its action id and the data it returned. */
    public static void closed(FormView view) {
        if (!open.remove(view)) {
            return;
        }
        print("closed " + view.getFormShowParameter().getFormId() + (view.getReturnData() == null ? "" : " returning " + Json.text(view.getReturnData())));
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        FormView parent = (FormView) view.getParentView();
        if (callBack != null && parent != null) {
            callBack(parent, callBack, new ClosedCallBackEvent(view, callBack.getActionId(), view.getReturnData()));
        }
    }

    /** Calls a close callback: its plugin, or a new instance of its class bound to the view. */
    public static void callBack(FormView view, CloseCallBack callBack, ClosedCallBackEvent event) {
        IFormPlugin plugin = callBack.getPlugin();
        if (plugin == null) {
            try {
                plugin = (IFormPlugin) Class.forName(callBack.getClassName()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("close callback cannot be created: " + callBack.getClassName(), e);
            }
            plugin.setView(view);
        }
        plugin.closedCallBack(event);
    }

    public static void confirm(FormView view, String text, ConfirmCallBackListener listener) {
        messages.add("confirm: " + text);
        print("[confirm] " + text + "  (answer yes|no)");
        confirmView = view;
        confirmListener = listener;
    }

    // ---- the user's actions, on the current page ----

    public static FormView openForm(String formId, Map<String, Object> params) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        if (params != null) {
            param.getCustomParams().putAll(params);
        }
        return open(param, null);
    }

    public static ListView openList(String billFormId, Map<String, Object> params) {
        ListShowParameter param = new ListShowParameter();
        String listForm = Metadata.form(billFormId).getString("listForm");
        param.setFormId(listForm == null ? "bos_list" : listForm);
        param.setBillFormId(billFormId);
        if (params != null) {
            param.getCustomParams().putAll(params);
        }
        return (ListView) open(param, null);
    }

    public static FormView edit(String formId, Object pk) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(formId);
        param.setPkId(Store.pk(pk));
        return open(param, null);
    }

    /** The user types a value into a field, converted to its type (of the given entry row, which gets the focus). */
    public static void set(String field, Object value, Integer row) {
        FormView view = current();
        DynamicObjectType owner = owner(field, row);
        if (owner.getRefEntity(field) != null) {
            value = value instanceof List ? value : Store.pk(value);
        } else {
            value = Store.convert(owner, field, value);
        }
        view.getModel().setValue(field, value);
    }

    /** The type holding the field: the form's entity or one of its entries, whose given row gets the focus. */
    private static DynamicObjectType owner(String field, Integer row) {
        MainEntityType type = Metadata.entityType(current().getEntityName());
        String entry = type.getEntryOf(field);
        if (row != null) {
            focus(field, row);
        }
        return entry == null ? type : type.getEntries().get(entry);
    }

    /** The user puts the focus on a row of the entry that holds the field (or of the entry itself). */
    public static void focus(String field, int row) {
        String entry = Metadata.entityType(current().getEntityName()).getEntryOf(field);
        current().getModel().setEntryCurrentRowIndex(entry == null ? field : entry, row);
    }

    /** The user focuses rows of an entry (the first becomes the current row). */
    public static void rows(String entry, int... indexes) {
        if (indexes.length > 0) {
            current().getModel().setEntryCurrentRowIndex(entry, indexes[0]);
        }
        Object grid = current().getControl(entry);
        if (grid instanceof EntryGrid) {
            ((EntryGrid) grid).selectRows(indexes, indexes.length > 0 ? indexes[0] : -1);
        }
    }

    public static void click(String key) {
        ((Control) current().getControl(key)).fireClick();
    }

    public static void item(String key) {
        FormView view = current();
        ItemClickEvent event = new ItemClickEvent(view, key);
        view.fire(p -> p.itemClick(event));
    }

    public static OperationResult op(String key) {
        return current().invokeOperation(key);
    }

    /** The user opens the lookup list of a basedata field (of entry row ROW); the rows picked there become its value. */
    public static void f7(String field, Integer row) {
        FormView view = current();
        DynamicObjectType owner = owner(field, row);
        boolean multi = owner.getFieldType(field).startsWith("mulbasedata");
        int entryRow = owner instanceof MainEntityType ? -1 : view.getModel().getEntryCurrentRowIndex(owner.getName());
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId(owner.getRefEntity(field));
        param.setLookUp(true);
        param.setMultiSelect(multi);
        Object control = view.getControl(field);
        if (control instanceof BasedataEdit && !((BasedataEdit) control).fireBeforeF7Select(new BeforeF7SelectEvent(control, () -> field, entryRow, param))) {
            print("f7 " + field + ": cancelled");
            return;
        }
        param.setCloseCallBack(new CloseCallBack(new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                ListSelectedRowCollection picked = (ListSelectedRowCollection) e.getReturnData();
                if (picked != null) {
                    view.getModel().setValue(field, multi ? Arrays.asList(picked.getPrimaryKeyValues())
                            : picked.isEmpty() ? null : picked.get(0).getPrimaryKeyValue(), entryRow);
                }
            }
        }, field));
        view.showForm(param);
    }

    /** The filter panel of the current dynamic form. */
    private static FilterContainer container() {
        Map<String, Object> types = current().getMeta().getJSONObject("controls");
        if (types != null) {
            for (Map.Entry<String, Object> type : types.entrySet()) {
                if ("FilterContainer".equals(type.getValue())) {
                    return current().getControl(type.getKey());
                }
            }
        }
        throw new IllegalStateException("no filter panel");
    }

    /** The values of a filter panel as the platform hands them over: the strings the user picked. */
    public static List<Object> strings(List<Object> picked) {
        List<Object> values = new ArrayList<>();
        picked.forEach(v -> values.add(String.valueOf(v)));
        return values;
    }

    /** The user sets a filter of the list's (or dynamic form's) filter panel and searches. */
    public static void filter(String field, List<Object> picked) {
        if (!(current() instanceof ListView)) {
            container().search(field, picked);
            return;
        }
        List<Object> values = strings(picked);
        ListView view = (ListView) current();
        view.getControlFilters().getFilters().put(view.filterKey(field), values);
        Map<String, List<Object>> current = new LinkedHashMap<>();
        current.put("FieldName", new ArrayList<>(view.getControlFilters().getFilters().keySet()));
        current.put("Value", new ArrayList<>(view.getControlFilters().getFilters().values()));
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(view, current);
        view.fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerSearchClick(args);
            }
        });
        view.refresh();
    }

    /** The user opens the lookup list of a filter column; the rows picked there become its filter. */
    public static void filterF7(String field) {
        if (!(current() instanceof ListView)) {
            container().f7(field);
            return;
        }
        ListView view = (ListView) current();
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(view, field);
        view.fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerBeforeF7Select(event);
            }
        });
        lookUp(view, Metadata.refEntity(view.getEntityName(), field.substring(0, field.lastIndexOf('.'))), event.getQfilters(), field,
                picked -> filter(field, picked));
    }

    /** Opens the lookup list of an entity's records that meet the filters; the pks of the rows picked there go to onPick. */
    public static void lookUp(IFormView view, String entity, List<QFilter> filters, String actionId, Consumer<List<Object>> onPick) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId(entity);
        param.setLookUp(true);
        param.getListFilterParameter().getQFilters().addAll(filters);
        param.setCloseCallBack(new CloseCallBack(new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                ListSelectedRowCollection picked = (ListSelectedRowCollection) e.getReturnData();
                if (picked != null) {
                    onPick.accept(Arrays.asList(picked.getPrimaryKeyValues()));
                }
            }
        }, actionId));
        view.showForm(param);
    }

    /** Prints the list's (or dynamic form's) filter panel: each column with its default values and items. */
    public static void filters() {
        for (FilterColumn column : current() instanceof ListView ? ((ListView) current()).getFilterColumns() : container().getColumns()) {
            List<String> items = new ArrayList<>();
            for (ComboItem item : ((CommonFilterColumn) column).getComboItems()) {
                items.add(item.getValue() + ":" + item.getCaption());
            }
            print("  " + column.getFieldName() + " = " + column.getDefaultValues() + (items.isEmpty() ? "" : " of " + items));
        }
    }

    /** The user clicks the slice of that name in a pie chart of the current form. */
    public static void slice(String key, String name) {
        ((PieChart) current().getControl(key)).clickSlice(name);
    }

    /** The user clicks the card of a row in a card entry of the current form. */
    public static void card(String key, int row) {
        ((CardEntry) current().getControl(key)).clickRow(row);
    }

    /** The user clicks the hyperlink of a field in an entry row of the current form. */
    public static void link(String field, int row) {
        String entry = Metadata.entityType(current().getEntityName()).getEntryOf(field);
        ((EntryGrid) current().getControl(entry)).fireHyperLink(field, row);
    }

    /**
     * The print engine prints a bill with a template whose custom data source has these fields: each print plugin of the
     * form (forms.json "printPlugins") loads the source's rows, which are handed back.
     */
    public static List<DataRowSet> printBill(String formId, Object pk, String dsName, List<String> fields) {
        DataRowSet main = new DataRowSet();
        main.put("id", new Field(Store.pk(pk)));
        CustomDataLoadEvent event = new CustomDataLoadEvent(new CustomDataSource(dsName, fields, main));
        for (Object className : Metadata.form(formId).getJSONArray("printPlugins")) {
            try {
                ((AbstractPrintPlugin) Class.forName(className.toString()).getDeclaredConstructor().newInstance()).loadCustomData(event);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("print plugin cannot be created: " + className, e);
            }
        }
        for (DataRowSet row : event.getCustomDataRows()) {
            print("print row " + dsName + ": " + row);
        }
        return event.getCustomDataRows();
    }

    /** A tick of a progress bar of the current form. */
    public static int tick(String key) {
        int progress = ((ProgressBar) current().getControl(key)).tick();
        print("progress " + key + ": " + progress);
        return progress;
    }

    /** The user clicks an operation in a row of an operation column; a locked one does nothing. */
    public static OperationResult rowOp(String key, String entry, int row) {
        EntryGrid grid = current().getControl(entry);
        if (grid.isLocked(row, key)) {
            print("op " + key + ": locked in row " + row);
            return null;
        }
        current().getModel().setEntryCurrentRowIndex(entry, row);
        return op(key);
    }

    /** The user double-clicks a list row: its bill opens unless a list plugin cancels. */
    public static void dblclick(Object pk) {
        ListView view = (ListView) current();
        view.select(Arrays.asList(pk));
        ListRowClickEvent event = new ListRowClickEvent(view);
        view.fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).listRowDoubleClick(event);
            }
        });
        if (event.isCancel()) {
            print("double click: cancelled");
            return;
        }
        BillShowParameter param = new BillShowParameter();
        param.setFormId(view.getBillFormId());
        param.setPkId(Store.pk(pk));
        BeforeShowBillFormEvent show = new BeforeShowBillFormEvent(view, param);
        view.fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeShowBill(show);
            }
        });
        view.showForm(param);
    }

    /** The user clicks a hyperlink cell of a list line (a row, and the entry row it shows); without a row, of the
     *  focused line. The row's bill opens unless a list plugin cancels. */
    public static void link(String field, Object pk, Object entryPk) {
        ListView view = (ListView) current();
        if (pk != null) {
            view.focus(pk, entryPk == null ? 0L : entryPk);
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(view, field));
        view.fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        });
        if (args.isCancel()) {
            return;
        }
        BillShowParameter param = new BillShowParameter();
        param.setFormId(view.getBillFormId());
        param.setPkId(view.getFocusRowPkId());
        view.showForm(param);
    }

    /** The user selects a tab of a tab container. */
    public static void tab(String key, String tabKey) {
        ((Tab) current().getControl(key)).select(tabKey);
    }

    public static void select(List<Object> pks) {
        ListView view = (ListView) current();
        view.select(pks);
        ListRowClickEvent event = new ListRowClickEvent(view, view.getSelectedRows());
        view.fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).listRowClick(event);
            }
        });
    }

    /** The user ticks rows (by index) of a list embedded in the current form; none clears them. */
    public static void check(String listKey, int... rows) {
        ((BillList) current().getControl(listKey)).clickRows(rows);
    }

    /** The user clicks the hyperlink of a field in a row of a list embedded in the current form. */
    public static void listLink(String listKey, String field, int row) {
        ((BillList) current().getControl(listKey)).clickLink(field, row);
    }

    /** The user answers the confirm box shown last. */
    public static void answer(boolean yes) {
        if (confirmListener == null) {
            throw new IllegalStateException("no confirm box is shown");
        }
        ConfirmCallBackListener listener = confirmListener;
        FormView view = confirmView;
        confirmListener = null;
        confirmView = null;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(view, listener.getCallBackId(), yes ? MessageBoxResult.Yes : MessageBoxResult.No));
    }

    /** The user confirms the current form: it returns the data to its parent and closes. */
    public static void returnData(Object data) {
        FormView view = current();
        view.returnDataToParent(data);
        view.close();
    }

    /** The user signs the data that the sign dialog shows with their key: the signature returns to the parent. */
    public static void sign() {
        String data = current().getFormShowParameter().getCustomParam("signdata");
        returnData(UserKey.of(RequestContext.get().getUserId()).sign(data));
    }

    /** The user picks rows in a lookup list: they return to the parent. */
    public static void pick(List<Object> pks) {
        ListView view = (ListView) current();
        for (Object pk : pks) {
            if (view.getRows().stream().noneMatch(r -> Paths.eq(r.getPkValue(), pk))) {
                throw new IllegalArgumentException(pk + " is not in the list");
            }
        }
        view.select(pks);
        returnData(view.getSelectedRows());
    }

    public static void close() {
        current().close();
    }

    /** Prints the current page: a list's rows, a form's values. */
    public static void show() {
        FormView view = current();
        if (!view.getHiddenKeys().isEmpty()) {
            print("hidden: " + view.getHiddenKeys());
        }
        if (!view.getLabelTexts().isEmpty()) {
            print("labels: " + Json.text(view.getLabelTexts()));
        }
        if (view instanceof ListView && view.getMeta().containsKey("listForm")) {
            print(view.getFormShowParameter().getFormId() + ": " + Json.of(view.getModel().getDataEntity()));
        }
        if (view instanceof ListView) {
            print("rows of " + ((ListView) view).getBillFormId() + ":");
            for (DynamicObject row : ((ListView) view).getRows()) {
                print("  " + Json.of(row));
            }
        } else {
            print(view.getFormShowParameter().getFormId() + " " + view.getFormShowParameter().getStatus() + ": " + Json.of(view.getModel().getDataEntity()));
            JSONObject lists = view.getMeta().getJSONObject("lists");
            for (String key : lists == null ? new ArrayList<String>() : lists.keySet()) {
                BillList list = view.getControl(key);
                List<String> rows = new ArrayList<>();
                for (DynamicObject row : list.getRows()) {
                    rows.add(row.getPkValue() + (row.getString("billno") == null ? "" : "(" + row.getString("billno") + ")"));
                }
                print("list " + key + " of " + list.getEntityId() + ": " + rows + ", ticked " + Arrays.toString(list.getSelectedRows().getPrimaryKeyValues()));
            }
        }
    }
}
