// Host stand-in (Kingdee platform): the view of an open form: its plugins, model, controls and page cache.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.FilterContainer;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.host.Operations;
import kd.bos.host.Uploads;
import kd.bos.mvc.cache.PageCache;
import kd.bos.upload.UploadOption;

public class FormView implements IFormView {
    protected final FormShowParameter param;
    protected final JSONObject meta;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected AbstractFormDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final FormView parent;
    private final IPageCache pageCache;
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private Object returnData;

    public FormView(FormShowParameter param, FormView parent, JSONObject meta) {
        this.param = param;
        this.parent = parent;
        this.meta = meta;
        this.pageCache = new PageCache(param.getPageId());
    }

    public JSONObject getMeta() {
        return meta;
    }

    /** The form's data entity: its metadata's entity, else the form id. */
    public String getEntityName() {
        return meta.containsKey("entity") ? meta.getString("entity") : param.getFormId();
    }

    /** form, bill, base or list. */
    public String getKind() {
        return meta.containsKey("kind") ? meta.getString("kind") : "form";
    }

    protected void addPlugins(List<?> classNames) {
        if (classNames == null) {
            return;
        }
        for (Object className : classNames) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(className.toString()).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plugin cannot be created: " + className, e);
            }
        }
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    protected void createModel(String entity) {
        model = new AbstractFormDataModel(entity, e -> fire(p -> p.propertyChanged(e))) {
        };
    }

    /** Opens the form in the platform's order; false when a plugin cancelled it. */
    public boolean open() {
        addPlugins(meta.getJSONArray("plugins"));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            Host.message(this, "tip", pre.getCancelMessage());
            return false;
        }
        createModel(getEntityName());
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        EventObject e = new EventObject(this);
        fire(IFormPlugin::initialize);
        fire(p -> p.registerListener(e));
        if (pk != null) {
            model.load(pk);
            fire(p -> p.afterLoadData(e));
        } else {
            model.createNewData();
            fire(p -> p.afterCreateNewData(e));
        }
        bindData();
        JSONObject types = meta.getJSONObject("controls");
        if (types != null) {
            types.forEach((key, type) -> {
                if ("FilterContainer".equals(type)) {
                    ((FilterContainer) getControl(key)).init();
                }
            });
        }
        return true;
    }

    public void bindData() {
        EventObject e = new EventObject(this);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            JSONObject types = meta.getJSONObject("controls");
            String type = types == null ? null : types.getString(key);
            if (type == null && Metadata.entityType(getEntityName()).getRefEntity(key) != null) {
                type = "BasedataEdit";
            }
            control = type == null ? new Control() : newControl(type);
            control.init(key, this);
            controls.put(key, control);
        }
        return (T) control;
    }

    private static Control newControl(String type) {
        for (String pkg : new String[]{"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.list.", "kd.bos.form.container.", "kd.bos.form.chart.", "kd.bos.form.cardentry."}) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no control type " + type);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        parameter.setParentFormId(param.getFormId());
        parameter.setRootPageId(param.getRootPageId() == null ? getPageId() : param.getRootPageId());
        if (parameter.getAppId() == null) {
            parameter.setAppId(param.getAppId());
        }
        Host.open(parameter, this);
    }

    @Override
    public void showTipNotification(String message) {
        Host.message(this, "tip", message);
    }

    @Override
    public void showTipNotification(String message, int duration) {
        // The duration is ignored in this stub, unlike the platform, where it sets how long the
        // tip stays shown.
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Host.message(this, "success", message);
    }

    @Override
    public void showSuccessNotification(String message, int duration) {
        // The duration is ignored in this stub, unlike the platform, where it sets how long the
        // notification stays shown.
        Host.message(this, "success", message);
    }

    @Override
    public void showErrorNotification(String message) {
        Host.message(this, "error", message);
    }

    @Override
    public void showMessage(String message) {
        Host.message(this, "message", message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        // The message type is ignored in this stub, unlike the platform, where it picks the kind
        // of message box shown.
        Host.message(this, "message", detail == null || detail.isEmpty() ? message : message + " " + detail);
    }

    @Override
    public void showUpload(UploadOption option, String callbackKey) {
        Uploads.show(this, option, callbackKey);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // The options are ignored in this stub, unlike the platform, where they choose the buttons
        // the confirm box offers.
        Host.confirm(this, message, listener);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        Host.closed(this);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        setEnable(enable, -1, keys);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    /** Whether the field (in that row, -1 for the header) is enabled; true unless a plugin locked it. */
    public boolean isEnabled(String key, int row) {
        return !Boolean.FALSE.equals(enabled.get(key + "#" + row)) && !Boolean.FALSE.equals(enabled.get(key + "#-1"));
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    /** The keys a plugin hid. */
    public List<String> getHiddenKeys() {
        List<String> keys = new ArrayList<>();
        visible.forEach((key, show) -> {
            if (!show) {
                keys.add(key);
            }
        });
        return keys;
    }

    /** The texts plugins set on the form's labels, by key. */
    public Map<String, String> getLabelTexts() {
        Map<String, String> texts = new TreeMap<>();
        controls.forEach((key, control) -> {
            if (control instanceof Label && ((Label) control).getText() != null) {
                texts.put(key, ((Label) control).getText());
            }
        });
        return texts;
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    /**
     * Does nothing in this stub, unlike the platform, which sends the form's current data to the
     * client again.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
        Object control = getControl(key);
        if (control instanceof EntryGrid) {
            ((EntryGrid) control).packageData();
        } else if (control instanceof FilterContainer) {
            ((FilterContainer) control).init();
        }
    }

    /**
     * Does nothing in this stub, unlike the platform, which refreshes that row of the control on
     * the client.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public IFormView getMainView() {
        return param.getRootPageId() == null ? null : Host.page(param.getRootPageId());
    }

    @Override
    public void addClientCallBack(String name) {
        Host.later(() -> fire(p -> {
            if (p instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) p).clientCallBack(new ClientCallBackEvent(this, name));
            }
        }));
    }

    @Override
    public void openUrl(String url) {
        // Only prints the address in this stub, unlike the platform, which opens it in the user's
        // browser.
        Host.print("open url " + url);
    }

    /** Sends the other page's pending actions to the client: here they are shown at once. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return Operations.invoke(this, operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return Operations.invoke(this, operateKey, option);
    }
}
