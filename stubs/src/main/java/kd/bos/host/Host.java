// Host stand-in: the client session: open pages, messages shown, confirm boxes, and the user's actions on the current page.
package kd.bos.host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class Host {
    public static PrintStream out = System.out;
    private static final List<FormView> open = new ArrayList<>();
    private static final Map<String, FormView> pages = new LinkedHashMap<>();
    private static final List<String> messages = new ArrayList<>();
    private static FormView confirmView;
    private static ConfirmCallBackListener confirmListener;
    private static int pageSeq;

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
        RequestContext.set(new RequestContext());
    }

    static void print(String line) {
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
        FormView view = param instanceof ListShowParameter
                ? new ListView((ListShowParameter) param, parent, Metadata.form(((ListShowParameter) param).getBillFormId()))
                : new FormView(param, parent, Metadata.form(param.getFormId()));
        pages.put(param.getPageId(), view);
        open.add(view);
        print("opened " + param.getFormId() + (view instanceof ListView ? " of " + ((ListView) view).getBillFormId() : "")
                + " (" + param.getPageId() + ", " + param.getStatus() + ")" + (param.getCustomParams().isEmpty() ? "" : " " + JSON.toJSONString(param.getCustomParams())));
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
        print("closed " + view.getFormShowParameter().getFormId() + (view.getReturnData() == null ? "" : " returning " + JSON.toJSONString(view.getReturnData())));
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
        param.setFormId("bos_list");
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
        param.setStatus(kd.bos.bill.OperationStatus.EDIT);
        return open(param, null);
    }

    /** The user types a value into a field, converted to its type (of the given entry row, which gets the focus). */
    public static void set(String field, Object value, Integer row) {
        FormView view = current();
        MainEntityType type = Metadata.entityType(view.getEntityName());
        String entry = type.getEntryOf(field);
        if (row != null) {
            focus(field, row);
        }
        DynamicObjectType owner = entry == null ? type : type.getEntries().get(entry);
        if (owner.getRefEntity(field) != null) {
            value = value instanceof List ? value : Store.pk(value);
        } else {
            value = Store.convert(owner, field, value);
        }
        view.getModel().setValue(field, value);
    }

    /** The user puts the focus on a row of the entry that holds the field (or of the entry itself). */
    public static void focus(String field, int row) {
        String entry = Metadata.entityType(current().getEntityName()).getEntryOf(field);
        current().getModel().setEntryCurrentRowIndex(entry == null ? field : entry, row);
    }

    /** The user focuses rows of an entry (the first becomes the current row). */
    public static void rows(String entry, int... indexes) {
        current().getModel().setEntryCurrentRowIndex(entry, indexes[0]);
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

    public static void select(List<Object> pks) {
        ((ListView) current()).select(pks);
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

    /** The user picks rows in a lookup list: they return to the parent. */
    public static void pick(List<Object> pks) {
        ListView view = (ListView) current();
        view.select(pks);
        returnData(view.getSelectedRows());
    }

    public static void close() {
        current().close();
    }

    /** Prints the current page: a list's rows, a form's values. */
    public static void show() {
        FormView view = current();
        if (view instanceof ListView) {
            print("rows of " + ((ListView) view).getBillFormId() + ":");
            for (DynamicObject row : ((ListView) view).getRows()) {
                print("  " + Json.of(row));
            }
        } else {
            print(view.getFormShowParameter().getFormId() + " " + view.getFormShowParameter().getStatus() + ": " + Json.of(view.getModel().getDataEntity()));
        }
    }
}
