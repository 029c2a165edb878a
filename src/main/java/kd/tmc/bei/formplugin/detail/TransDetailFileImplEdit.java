/*
 * Runs a three-step wizard that recognizes uploaded statement files. The upload button sends the
 * attachment panel's data as JSON to a background parse task and sets the step to 2. The progress
 * bar then reads "progress" and "resultJson" from the page cache. When progress reaches 100, the
 * results fill the entry grid, the step becomes 3 and rows with status "S" are preselected. The
 * confirm button returns the selected successful rows to the parent view as a JSON list and
 * closes. The custom parameter "entityName" picks the electronic statement variant, which has
 * extra columns and its own tasks, or otherwise the transaction detail variant.
 */
package kd.tmc.bei.formplugin.detail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.tmc.bei.common.bean.DealResultBean;
import kd.tmc.bei.formplugin.elec.ElecStatementFileParseTask;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 流水上传文件识别
 *
 */
public class TransDetailFileImplEdit extends AbstractTmcBillEdit implements ProgresssListener {
    private static final Log logger = LogFactory.getLog(TransDetailFileImplEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The bar's polling events reach onProgress only through the listener added here.
        this.addClickListeners("btnupload", "btnok", "btndisimport");
        ProgressBar progressBar = (ProgressBar) this.getView().getControl("progressbarap");
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // stepstatus must hold a numeric value: a null value fails on toString and a non-numeric
        // one fails in parseInt.
        int steps = Integer.parseInt(this.getModel().getValue("stepstatus").toString());
        // 最后一步按钮依据是否可导入进行显示
        if (1 == steps) this.getView().setVisible(false, "btndisimport", "btnok");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only stepstatus changes re-layout the wizard and buttons; other properties just pass to
        // the superclass.
        if ("stepstatus".equals(name)) {
            this.setViewByStep();
        }
    }

    /**
     * 根据步骤值设置界面控件显示
     */
    private void setViewByStep() {
        Wizard wizard = (Wizard) this.getControl("wizardap");

        int steps = Integer.parseInt(this.getModel().getValue("stepstatus").toString());
        // The wizard counts steps from zero while stepstatus counts from one, so stepstatus 3
        // selects wizard index 2.
        Map<String, Object> currentStepMap = Collections.singletonMap("currentStep", steps - 1);
        wizard.setWizardCurrentStep(currentStepMap);
        // Step 2 hides upload. Step 3 hides cancel and reveals the import and confirm buttons that
        // afterBindData hid at step 1. Any other value only moves the wizard.
        if (2 == steps) {
            this.getView().setVisible(false, "btnupload");
        } else if (3 == steps) {
            this.getView().setVisible(false, "btncancel");
            this.getView().setVisible(true, "btndisimport", "btnok");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The clicked control's key picks the action. btndisimport has a click listener but no
        // branch here, so its click only reaches the superclass.
        String key = ((Control) evt.getSource()).getKey();
        if ("btnupload".equals(key)) {
            this.beginTask();
        } else if ("btnok".equals(key)) {
            this.importData();
        }
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        // 获取进度
        int progress = this.getPageCache().get("progress") == null ? 10 : Integer.parseInt(this.getPageCache().get("progress"));
        // A missing cache value reads as 10, so the bar shows 10% until a value appears. Any value
        // of 100 or more takes the result branch, and a non-numeric value makes parseInt throw.
        if (progress < 100) {
            //progress小于100时，设置当前进度
            evt.setProgress(progress);
        } else {
            List<Integer> successIndex;
            // progress等于100时，则展示解析的电子回单结果
            String resultJson = this.getPageCache().get("resultJson");
            evt.setProgress(100);
            // 1、设置多条解析的电子回单数据
            this.getModel().setValue("stepstatus", 3);
            // The returned positions are indexes into the result array. They match grid row
            // indexes because each result adds exactly one row, in order.
            successIndex = this.setFileValidateEntity(resultJson);
            // 2、跳转到回单识别模块
            Tab tabap = (Tab) this.getControl("tabap");
            tabap.activeTab("tabimport");
            // 3、选择回单识别成功的行
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
            // Rows that recognized successfully are selected, with row 0 passed as the focused
            // row.
            entryGrid.selectRows(successIndex.stream().mapToInt(i -> i).toArray(), 0);
        }
    }

    /**
     * 设置文件识别数据
     */
    private List<Integer> setFileValidateEntity(String json) {
        String entityName = getEntityNameFromCustom();
        // The JSON must be an array of objects, because each element is cast to JSONObject in the
        // loop below.
        List<Object> dealResults = JSON.parseObject(json, List.class);
        TableValueSetter vs = new TableValueSetter();
        // 必要列
        vs.addField("requestid");
        vs.addField("filename");
        vs.addField("fileurl");
        vs.addField("status");
        vs.addField("failurereason");
        vs.addField("prevalidate");
        // 电子对账额外列
        if ("bei_elecstatement".equals(entityName)) {
            vs.addField("accno");
            vs.addField("currency");
            vs.addField("period");
            vs.addField("prestatus");
            vs.addField("json");
        }
        // Statuses other than "F" and "S" count in neither total. For results with statuses S, F,
        // S, this gives success 2, failure 1 and successIndex [0, 2].
        int success = 0, failure = 0;
        List<Integer> successIndex = new ArrayList<>(10);
        for (int i = 0; i < dealResults.size(); i++) {
            Object dealResult = dealResults.get(i);
            DealResultBean result = ((JSONObject) dealResult).toJavaObject(DealResultBean.class);
            if ("bei_elecstatement".equals(entityName)) {
                vs.addRow(new Object[]{
                        result.getRequestId(),
                        result.getFileName(),
                        result.getFileURL(),
                        result.getStatus(),
                        result.getFailureReason(),
                        result.getPreValidate(),
                        result.getAccno(),
                        result.getCurrency(),
                        result.getPeriod(),
                        result.getPreStatus(),
                        result.getJson()});
            } else {
                vs.addRow(new Object[]{
                        result.getRequestId(),
                        result.getFileName(),
                        result.getFileURL(),
                        result.getStatus(),
                        result.getFailureReason(),
                        result.getPreValidate()});
            }

            if ("F".equals(result.getStatus())) {
                failure++;
            } else if ("S".equals(result.getStatus())) {
                success++;
                successIndex.add(i);
            }
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Old rows are removed first, so a new recognition replaces the grid instead of adding to
        // it.
        model.deleteEntryData("entryentity");
        // The writes between beginInit and endInit are followed by explicit updateView calls for
        // the grid and both count labels.
        model.beginInit();
        // The count labels are localized messages with the number put in place of %s, for example
        // "3" for three successes.
        model.setValue("success", ResManager.loadKDString("%s张识别成功。", "TransDetailFileImplEdit_0", "tmc-bei-formplugin",
                new Object[]{String.valueOf(success)}));
        model.setValue("failure", ResManager.loadKDString("%s张识别失败。", "TransDetailFileImplEdit_1", "tmc-bei-formplugin",
                new Object[]{String.valueOf(failure)}));
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
        this.getView().updateView("success");
        this.getView().updateView("failure");
        return successIndex;
    }

    /**
     * 自定义参数中获取实体名称
     *
     * @return 实体名称
     */
    private String getEntityNameFromCustom() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing key gives null. Null matches no "bei_elecstatement" check, so the transaction
        // detail path is used.
        return (String) customParams.get("entityName");
    }

    /**
     * 开始文件识别任务
     */
    private void beginTask() {
        AttachmentPanel control = (AttachmentPanel) this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachmentData = control.getAttachmentData();
        String dataJson = JSON.toJSONString(attachmentData);
        // With no attachments, an error notification is shown and nothing starts: the progress
        // bar, cache, task and step are all left unchanged.
        if (attachmentData.size() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作。",
                    "ElecImageUploadEdit_7", "tmc-bei-formplugin"));
            return;
        }
        //页面的进度条开始执行
        this.start();
        //设置后台任务的总数量
        this.getPageCache().put("total", String.valueOf(attachmentData.size()));
        // 判断是回单识别还是电子对账，存储数据也不同
        String entityName = getEntityNameFromCustom();
        logger.info("识别功能对应的实体名称：" + entityName);
        if ("bei_elecstatement".equals(entityName)) {
            // The task gets this page's id and the serialized attachment list. It runs once on the
            // thread pool with the current request context.
            ElecStatementFileParseTask task = new ElecStatementFileParseTask(this.getView().getPageId(), dataJson);
            ThreadPools.executeOnceIncludeRequestContext("ElecStatementFileParseTask", task);
        } else {
            TransDetailFileTask task = new TransDetailFileTask(this.getView().getPageId(), dataJson);
            ThreadPools.executeOnceIncludeRequestContext("detailtaks", task);
        }
        //修改界面状态
        this.getModel().setValue("stepstatus", 2);
        Tab tabap = (Tab) this.getControl("tabap");
        tabap.activeTab("tabrecongnize");
    }

    /**
     * 启动进度条
     */
    private void start() {
        ProgressBar progressBar = (ProgressBar) this.getView().getControl("progressbarap");
        progressBar.start();
        progressBar.setPercent(0, ResManager.loadKDString("开始执行...", "ElecImageUploadEdit_12",
                "tmc-bei-formplugin"));
        this.getPageCache().put("progressBar", "true");
    }

    /**
     * 导入单据
     */
    private void importData() {
        EntryGrid entry = (EntryGrid) this.getControl("entryentity");
        int[] rows = entry.getSelectRows();
        // getSelectRows may return null or an empty array; both stop with a tip.
        if (null == rows || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要导入的数据后操作。",
                    "TransDetailFileImplEdit_2", "tmc-bei-formplugin"));
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Only selected rows with status "S" are kept, so selected failed rows are dropped without
        // a message.
        List<DynamicObject> imports = Arrays.stream(rows).boxed().map(entryEntity::get)
                .filter(t -> "S".equals(t.getString("status"))).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(imports)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有识别成功的文件，无需导入。",
                    "TransDetailFileImplEdit_3", "tmc-bei-formplugin"));
            return;
        }
        String entityName = getEntityNameFromCustom();
        if ("bei_elecstatement".equals(entityName)) {
            // The prestatus check runs over all selected rows, not only the successful ones. Any
            // "F" blocks the whole import, and the file names are joined like "a.pdf;b.pdf".
            List<DynamicObject> preStatus = Arrays.stream(rows).boxed().map(entryEntity::get)
                    .filter(t -> "F".equals(t.getString("prestatus"))).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(preStatus)) {
                String fileName = preStatus.stream().map(s -> s.getString("filename")).collect(Collectors.joining(";"));
                this.getView().showTipNotification(
                        ResManager.loadKDString("文件“%s”校验未通过，无法导入。",
                                "TransDetailFileImplEdit_4",
                                "tmc-bei-formplugin", new Object[]{fileName}));
                return;
            }
        }

        // Each row becomes a map of requestid, filename and fileurl. Statement rows also carry
        // their recognized json.
        List<Map<String, String>> list = imports.stream().map(t -> {
            Map<String, String> map = new HashMap<>(6);
            map.put("requestid", t.getString("requestid"));
            map.put("filename", t.getString("filename"));
            map.put("fileurl", t.getString("fileurl"));
            if ("bei_elecstatement".equals(entityName)) {
                map.put("json", t.getString("json"));
            }
            return map;
        }).collect(Collectors.toList());
        String data = SerializationUtils.toJsonString(list);
        logger.info("TransDetailFileImplEdit data : {}", data);
        // The parent receives one key, "data", holding the serialized list, and then this view
        // closes.
        Map<String, String> returnMap = Collections.singletonMap("data", data);
        this.getView().returnDataToParent(returnMap);
        this.getView().close();
    }

    /**
     * 界面操作后
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("viewdetail".equals(operateKey)) {
            this.showDetailForm();
        }
    }

    /**
     * 回单详情页面打开
     */
    private void showDetailForm() {
        IDataModel model = this.getModel();
        // The focused row's requestid goes to the modal detail form as the custom parameter
        // "file".
        DynamicObject row = model.getEntryRowEntity("entryentity", model.getEntryCurrentRowIndex("entryentity"));
        String file = row.getString("requestid");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bei_transdetail_filedata");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("file", file);
        this.getView().showForm(showParameter);
    }
}
