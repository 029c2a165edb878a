// Host stand-in: runs a form's or list's operation between beforeDoOperation and afterDoOperation. Standard types
// work on the store; any other key is a server operation this project does not hold: it succeeds and does nothing.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class Operations {
    private static final List<String> STANDARD = Arrays.asList("save", "delete", "submit", "audit", "unaudit", "enable", "disable", "refresh", "exportlist");

    /** The operation's type: forms.json "ops", else the key when it is a standard type of a bill or list, else donothing. */
    static String type(FormView view, String key) {
        JSONObject ops = view.getMeta().getJSONObject("ops");
        if (ops != null && ops.containsKey(key)) {
            return ops.getString(key);
        }
        boolean stored = !"form".equals(view.getKind());
        return STANDARD.contains(key) && (stored || "refresh".equals(key)) ? key : "donothing";
    }

    public static OperationResult invoke(FormView view, String key, OperateOption option) {
        String type = type(view, key);
        FormOperate op = new FormOperate(key, type, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        view.fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            Host.print("op " + key + ": cancelled");
            return result;
        }
        // Unlike the platform, no validation rules or server operation plugins run between the two
        // events, and a status is set whatever it was before.
        run(view, type, result);
        Host.print("op " + key + " (" + type + "): " + "success " + result.getSuccessPkIds());
        view.fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, key, result)));
        return result;
    }

    /** An operation run on the server for records of an entity by pk. */
    public static OperationResult execute(String key, String entity, Object[] pks) {
        String type = STANDARD.contains(key) && !"refresh".equals(key) ? key : "donothing";
        OperationResult result = new OperationResult();
        List<Object> ids = new ArrayList<>();
        for (Object pk : pks) {
            ids.add(pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk);
        }
        // As for forms, no validators or operation plugins run here, unlike the platform's server
        // operations.
        onStore(type, entity, ids, result);
        Host.print("operation " + key + " of " + entity + " (" + type + "): success " + result.getSuccessPkIds());
        return result;
    }

    /** An operation run on the server for records given whole: save stores them (stamped modified now), any other runs on their pks. */
    public static OperationResult execute(String key, String entity, DynamicObject[] objs) {
        if (!"save".equals(key)) {
            return execute(key, entity, Arrays.stream(objs).map(DynamicObject::getPkValue).toArray());
        }
        OperationResult result = new OperationResult();
        for (DynamicObject obj : objs) {
            if ("date".equals(obj.getDataEntityType().getFieldType("modifytime"))) {
                obj.set("modifytime", new Date());
            }
            result.getSuccessPkIds().add(Store.save(obj));
        }
        Host.print("operation save of " + entity + " (save): success " + result.getSuccessPkIds());
        return result;
    }

    private static String field(String type) {
        return type.endsWith("able") ? "enable" : "billstatus";
    }

    private static String value(String type) {
        return "submit".equals(type) ? "B" : "audit".equals(type) ? "C" : "unaudit".equals(type) ? "A" : "enable".equals(type) ? "1" : "0";
    }

    private static void onStore(String type, String entity, List<Object> pks, OperationResult result) {
        for (Object pk : pks) {
            switch (type) {
                case "delete":
                    if (Store.delete(entity, pk)) {
                        result.getSuccessPkIds().add(pk);
                    }
                    break;
                case "submit":
                case "audit":
                case "unaudit":
                case "enable":
                case "disable":
                    DynamicObject obj = Store.load(entity, pk);
                    obj.set(field(type), value(type));
                    result.getSuccessPkIds().add(Store.save(obj));
                    break;
                default:
                    result.getSuccessPkIds().add(pk);
            }
        }
    }

    private static void run(FormView view, String type, OperationResult result) {
        List<Object> pks = new ArrayList<>();
        if (view instanceof ListView) {
            pks.addAll(Arrays.asList(((ListView) view).getSelectedRows().getPrimaryKeyValues()));
        } else if (view.getModel().getDataEntity().getPkValue() != null) {
            pks.add(view.getModel().getDataEntity().getPkValue());
        }
        String entity = view.getEntityName();
        switch (type) {
            case "refresh":
                if (view instanceof ListView) {
                    ((ListView) view).refresh();
                } else if (!pks.isEmpty()) {
                    ((kd.bos.entity.datamodel.IBillModel) view.getModel()).load(pks.get(0));
                    view.bindData();
                }
                return;
            case "exportlist":
                if (view instanceof ListView) {
                    Export.run((ListView) view);
                }
                return;
            case "save":
                if (!(view instanceof ListView)) {
                    result.getSuccessPkIds().add(Store.save(view.getModel().getDataEntity()));
                    view.getModel().setDataChanged(false);
                    view.getFormShowParameter().setStatus(OperationStatus.EDIT);
                }
                return;
            case "submit":
            case "audit":
            case "unaudit":
            case "enable":
            case "disable":
                if (!(view instanceof ListView)) {
                    view.getModel().getDataEntity().set(field(type), value(type));
                    result.getSuccessPkIds().add(Store.save(view.getModel().getDataEntity()));
                    break;
                }
            default:
                onStore(type, entity, pks, result);
        }
        if (view instanceof ListView) {
            ((ListView) view).refresh();
        }
    }
}
