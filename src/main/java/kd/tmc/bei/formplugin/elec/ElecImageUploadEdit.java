/*
 * Runs a four-step wizard that imports bank electronic receipts from uploaded images: upload
 * attachments, recognize them in a background task, review and validate the recognized rows, then
 * confirm and save the selected rows as receipt bills. The integer held in the stepstatus field
 * drives the wizard position and which buttons and columns are visible; every setValue on it
 * reaches setViewByStep through propertyChanged. Recognition progress and results are read from
 * the page cache by onProgress, which fills the entry grid when progress reaches 100. Validation
 * outcomes arrive through ThreadCache keys and are applied to rows by updateValidateResult and
 * setViewByStep. Edit dialogs return maps that closedCallBack writes back into rows, and
 * importData turns each selected row into a saved receipt.
 */
package kd.tmc.bei.formplugin.elec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.common.bean.DealResultBean;
import kd.tmc.bei.common.constants.ReceiptRecongnizeDetail;
import kd.tmc.bei.common.enums.LendingDirectionEnum;
import kd.tmc.bei.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.DateFormatUtil;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 电子回单OCR识别表单
 */
public class ElecImageUploadEdit extends AbstractBillPlugIn implements UploadListener, ProgresssListener, HyperLinkClickListener {
	/**
	 * Records the raw recognition JSON, import start, each row's import outcome and the stack
	 * trace of each failed row.
	 */
	private final static Log logger = LogFactory.getLog(ElecImageUploadEdit.class);
	
	// 界面按钮
    // 开始识别
	private final static String BTN_SCAN = "btn_scan";
	// 导入回单
	private final static String BTN_IMPORT = "btn_import";
	// 校验
	private final static String BTN_CHECK = "btn_check";
	// 下一步
	private final static String BTN_NEXT = "btn_next";
	// 返回
	private final static String BTN_BACK = "btn_back";
	// 编辑按钮
	private final static String BTN_EDIT = "editbtn";
	// 批量编辑按钮
	private final static String BTN_BATCH_EDIT = "batcheditap";
	// 导出错误日志
	private final static String BTN_LOG_EXPORT = "btn_exportlog";
	
	// 界面区域
	public final static String IMPORTSTATUS = "importstatus";
	/**
	 * Field that receives the exception message of a row whose import failed; it is shown together
	 * with IMPORTSTATUS only at the import step.
	 */
	public final static String IMPORTFAILREASON = "importreason";
	/**
	 * Holds the current wizard step (1 to 4); afterBindData and setViewByStep parse it with
	 * toString, so it must hold a numeric value.
	 */
	public final static String STEPSTATUS = "stepstatus";
	
	// 步骤值
	public final static int STEP_UPLOAD = 1;
    /**
     * The step values run from 1, while the wizard control counts from 0; setViewByStep passes
     * steps - 1, so STEP_CONFIRM (3) selects wizard step 2.
     */
    public final static int STEP_RECONGNIZE = 2;
    public final static int STEP_CONFIRM = 3;
    public final static int STEP_IMPORT = 4;
    
    /**
     * SUCCESS and FAILURE are used both as model field keys for summary text and as page-cache
     * keys for the recognized counts that importData reads back.
     */
    public final static String  SUCCESS = "success";
    public final static String  FAILURE = "failure";
    /**
     * SUCCESSINDEX and ERRORINFO are ThreadCache keys holding validation outcomes; they are read
     * and then removed, so each stored value is consumed at most once.
     */
    public final static String SUCCESSINDEX = "successIndex";
    public final static String  ERRORINFO = "errorInfo";


    /**
   	 * 绑定控件事件
   	 */
   	@Override
	public void registerListener(EventObject e) {
		// Wires attachment uploads, button clicks, progress-bar polling and grid hyperlinks to
		// this plugin. Of the buttons registered below, click itself reacts only to the back
		// button.
		super.registerListener(e);
		AttachmentPanel control = (AttachmentPanel)this.getControl("attachmentpanelap");
        control.addUploadListener(this);
		this.addClickListeners(new String[] {BTN_SCAN,BTN_IMPORT, BTN_CHECK, BTN_NEXT, BTN_BACK});
		ProgressBar progressBar = (ProgressBar) this.getView().getControl("progressbarap");
		progressBar.addProgressListener(this);
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
	}

	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A null step value would throw here, so the field needs a default value when the form
        // binds.
        int steps = Integer.parseInt(this.getModel().getValue(STEPSTATUS).toString());
        //初始界面
        if (STEP_UPLOAD == steps) {//1
        	// At the first step only upload and scan controls stay visible; later steps are laid
        	// out by setViewByStep.
        	this.getView().setVisible(false,new String[]{BTN_IMPORT,BTN_CHECK, BTN_NEXT, BTN_BACK,"btncancel",IMPORTSTATUS,IMPORTFAILREASON});
        }
    }

	/**
	 * 界面控件值改变事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Only step changes re-lay out the form; edits to any other field are left to the base
		// class.
		if (STEPSTATUS.equals(name)) {
			this.setViewByStep();
		}
	}

	/**
	 * 点击按钮事件 
	 * 	1、导入回单前确认事件
	 * 	2、批量编辑回单前，判断是否选中，如无选中，则提示消息并中断后续操作
	 * 	3、导出错误日志，无错误数据时，不产生导出操作
	 * 	4、校验按钮校验前事件 ---- 界面展现需要，选择不展现校验信息
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate)args.getSource();
		String operateKey = op.getOperateKey();
		if("importreceipt".equals(operateKey)) {
			// The entry count and selection are read here only to build the confirmation text; the
			// import itself runs later from confirmCallBack after a Yes answer.
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
			EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择需要导入的回单数据。", "ElecImageUploadEdit_1", "tmc-bei-formplugin" ));
				args.setCancel(true);
			} else {
				// The selected count is capped at the row count, e.g. 5 rows with 3 selected gives
				// the numbers 5 and 3. The operation is not cancelled here, so the confirmation
				// box is the gate for the real import.
				this.getView().showConfirm(
						String.format(ResManager.loadKDString("共%1$s条回单数据，已选择%2$s条回单数据，请确认是否导入。", "ElecImageUploadEdit_9", "tmc-bei-formplugin" ), entryEntity.size(), Math.min(selectRows.length, entryEntity.size())), MessageBoxOptions.YesNo,
						new ConfirmCallBackListener(BTN_IMPORT, this));
				
			}
		} else if ("batchedit".equals(operateKey)) {
		    EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
		    int[] selectRows = entryGrid.getSelectRows();
		    if (selectRows.length != 0) {
		        // 电子回单识别错误不允许编辑
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                // Stops at the first selected row whose recognition failed and reports it with a
                // 1-based row number (index 2 is reported as row 3), cancelling the batch edit.
                for (int idx : selectRows) {
                    DynamicObject rowData = entryEntity.get(idx);
                    if ("F".equals(rowData.getString("status"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("第%s行 电子回单识别失败，不允许编辑。", "ElecImageUploadEdit_16", "tmc-bei-formplugin", idx + 1));
                        args.setCancel(true);
                        return;
                    }
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要编辑的回单数据。", "ElecImageUploadEdit_2", "tmc-bei-formplugin" ));
                args.setCancel(true);
            }
		} else if ("exportentry".equals(operateKey)) {
		    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // 清除已成功的数据
            entryEntity.removeIf(entry -> "S".equals(entry.getString(IMPORTSTATUS)) || entry.getString(IMPORTSTATUS) == null);
            if (entryEntity.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("没有可导出的错误日志。", "ElecImageUploadEdit_8", "tmc-bei-formplugin" ));
                args.setCancel(true);
            }
		} else if ("check".equals(operateKey)) {
			// 校验操作不显示提示信息
			OperateOption operateOption = OperateOption.create();
			// The check operation receives isshowmessage = false, and its outcome is reported by
			// afterDoOperation through updateValidateResult and the notifications there.
			operateOption.setVariableValue("isshowmessage", String.valueOf(false));
			op.setOption(operateOption);
		}
	}
	
	/**
	 * 点击按钮事件
	 *  1、OCR识别完成后回调保存识别信息到entity
	 *  2、校验完成后，弹框提示
	 *  3、下一步，设置当前步骤为确认步骤
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// Successful operations go through the switch; a check that finished with a result but did
		// not succeed is handled in the else branch, so validation rows are refreshed in both
		// cases.
		if(args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
		    switch (operateKey) {
    		    case "ocr": {
    		        // 开始识别，异步执行任务
                    this.beginTask();
                    break;
    		    }
                case "check": {
                    // 更新校验信息到界面
                    this.updateValidateResult();
                    this.getView().showSuccessNotification(ResManager.loadKDString("校验成功。", "ElecImageUploadEdit_3", "tmc-bei-formplugin" )); 
                    break;
                }
                case "next": {
                    // 设置当前步骤为确认步骤
                    this.setConfirmView();
                    break;
                }
                case "batchedit": {
                    EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
                    int[] selectRows = entryGrid.getSelectRows();
                    // 批量编辑打开弹框界面
                    FormShowParameter showForm = new FormShowParameter();
                    showForm.setFormId("bei_receiptbatchedit");
                    showForm.getOpenStyle().setShowType(ShowType.Modal);
                    // The selection travels as text such as "[0, 2, 5]"; closedCallBack strips the
                    // brackets and splits on commas to recover the indexes from the rowIdxs value
                    // returned by the dialog.
                    showForm.setCustomParam("rowIdxs", Arrays.toString(selectRows));
                    showForm.setCloseCallBack(new CloseCallBack(this, "bei_receiptbatchedit"));
                    this.getView().showForm(showForm);
                    break;
                }
                default:
                    break;
            }
		} else if ("check".equals(operateKey) && args.getOperationResult() != null) {
            // 校验操作显示结果（失败而没有校验结果时无可显示的校验信息）
		    List<ValidateResult> validateErrors = args.getOperationResult().getValidateResult().getValidateErrors();
		    // Only the first ValidateResult is read; with no validate results the list is empty
		    // and no message is shown, though the rows are still refreshed below.
		    List<OperateErrorInfo> allErrorInfo = validateErrors.isEmpty() ? new ArrayList<>() : validateErrors.get(0).getAllErrorInfo();
		    
            // Several errors give one summary with their count, a single error is shown as its own
            // message, and zero errors show nothing.
            if (allErrorInfo.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("共%s条回单数据校验不通过，请查看明细表中的校验信息提示。",
                        "ElecImageUploadEdit_14", "tmc-bei-formplugin", allErrorInfo.size()));
            } else {//消息单独显示
                for (OperateErrorInfo errorInfo : allErrorInfo) {
                    this.getView().showTipNotification(errorInfo.getMessage());
                }
            }
            this.updateValidateResult();
        }
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control)evt.getSource()).getKey();
		if (BTN_BACK.equals(key)) {
			this.restoreConfirmView();
		}
	}

	/**
     * 轮询百分比一直加载，到100的时候表示处理完成，然后获取pageCache缓存中识别的数据信息
     * 注意支持识别多个附件的回单，需要支持多个识别失败的情况
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        // Starts at 10 when no progress has been cached yet, so the bar shows movement before the
        // first value arrives; any cached value of 100 or more ends the polling branch.
        int progress = getPageCache().get("progress") == null ? 10 : Integer.parseInt(getPageCache().get("progress"));
        if (progress < 100) {//未识别完成
            evt.setProgress(progress);
        } else {//识别完成
            String resultJson = getPageCache().get("resultJson");
            evt.setProgress(100);
            // Throws KDBizException when no result JSON has been cached; its returned index list
            // is not used here.
            setFileValidateEntity(resultJson);
            Tab tabap = (Tab)getControl("tabap");
            tabap.activeTab("tabimport");
            // After recognition the scan button and the import-result columns billno and receiptno
            // are hidden, and the check and next buttons are shown for the review step.
            this.getView().setVisible(false,new String[]{BTN_SCAN,"billno","receiptno"});
        	this.getView().setVisible(true,new String[]{BTN_NEXT,BTN_CHECK});
        }
    }

    /**
   	 * 点击超链接事件
   	 * 	1、点击编辑按钮，弹框显示回单编辑界面
   	 * 	2、点击billno链接，弹框显示电子回单界面
   	 */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Edit link on a row opens a modal editor preloaded with all of that row's recognized
        // fields.
        if(BTN_EDIT.equals(hyperLinkClickEvent.getFieldName())) {
        	int rowIndex = hyperLinkClickEvent.getRowIndex();
        	DynamicObject rowData = this.getModel().getEntryEntity("entryentity").get(rowIndex);
        	// 失败错误数据不允许修改
        	if("F".equals(rowData.getString("status"))) {
        		this.getView().showTipNotification(ResManager.loadKDString("该电子回单识别失败，不允许编辑。", "ElecImageUploadEdit_4", "tmc-bei-formplugin" ));
        		return;
        	}
        	FormShowParameter showForm = new FormShowParameter();
        	showForm.setFormId("bei_receiptimportedit");
        	showForm.getOpenStyle().setShowType(ShowType.Modal);
        	// The row index is sent to the editor and must come back in its result map as rowIdx
        	// so closedCallBack can update the same row.
        	showForm.setCustomParam("rowIdx", rowIndex);
        	showForm.setCustomParam("filename", rowData.getString("filename"));
        	showForm.setCustomParam("fileurl", rowData.getString("fileurl"));
    		// 交易类型，汇入、转出
    		showForm.setCustomParam("creditdebitflag", rowData.getString("creditdebitflag"));
    		// 交易日期
    		showForm.setCustomParam("bizdate", rowData.getDate("bizdate"));
    		// 交易金额
    		showForm.setCustomParam("amount", rowData.getString("amount"));
    		// 币种
    		showForm.setCustomParam("currency", rowData.getString("currency"));

    		// 本方账号
    		showForm.setCustomParam("accno", rowData.getString("accno"));
    		// 本方户名
    		showForm.setCustomParam("accname", rowData.getString("accname"));
    		// 本方开户行
    		showForm.setCustomParam("bankname", rowData.getString("bankname"));

    		// 对方账号
    		showForm.setCustomParam("recno", rowData.getString("recno"));
    		// 对方户名
    		showForm.setCustomParam("recname", rowData.getString("recname"));
    		// 对方开户行
    		showForm.setCustomParam("recbankname", rowData.getString("recbankname"));

    		// 交易流水号
    		showForm.setCustomParam("detailid", rowData.getString("detailid"));
    		// 业务参考号
    		showForm.setCustomParam("bizrefno", rowData.getString("bizrefno"));
    		// 款项用途
    		showForm.setCustomParam("use", rowData.getString("use"));
    		// 摘要
    		showForm.setCustomParam("description", rowData.getString("description"));
    		showForm.setCloseCallBack(new CloseCallBack(this, "bei_receiptimportedit"));
    		this.getView().showForm(showForm);
        } else if ("billno".equals(hyperLinkClickEvent.getFieldName())) {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            DynamicObject rowData = this.getModel().getEntryEntity("entryentity").get(rowIndex);
            // 显示回单
            BillShowParameter showForm = new BillShowParameter();
            showForm.setFormId("bei_elecreceipt");
            showForm.getOpenStyle().setShowType(ShowType.Modal);
            // Looks the receipt up by bill number; when it is not found, a message naming the
            // number is shown and no form opens.
            DynamicObject receipt = QueryServiceHelper.queryOne("bei_elecreceipt", "id, billno", new QFilter[]{
                    new QFilter("billno", "=", rowData.getString("billno"))});
            if (EmptyUtil.isEmpty(receipt)) {
                this.getView().showTipNotification(ResManager.loadKDString("电子回单%s不存在，请检查数据。", "ElecImageUploadEdit_5", "tmc-bei-formplugin", rowData.getString("billno")));
                return;
            }
            showForm.setPkId(receipt.getLong("id"));
            showForm.setStatus(OperationStatus.VIEW);
            // Opens the stored receipt read-only, with the isOcr flag passed to the receipt form.
            showForm.setCustomParam("isOcr", true);
            this.getView().showForm(showForm);
        }
    }

	/**
	 * 导入回单二次确认回调事件
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Only the import confirmation is handled here; answering No leaves the step and data
		// unchanged.
		if(BTN_IMPORT.equals(messageBoxClosedEvent.getCallBackId())) {
			if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				// 导入回单数据
				this.importData();
			}
		}
	}
	
	/**
	 * 弹框关闭后回调事件
	 *  1、回单编辑界面编辑确定后回调，取回单数据填充entity行数据
	 *  2、批量编辑界面，按编辑值取行中对应字段，修改值后，填充回entity行数据
	 */
    @SuppressWarnings("unchecked")
	@Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // 弹框返回的参数保存在Map中
        Map<String, Object> resultMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
        // A dialog closed without return data, or with an empty map, changes nothing.
        if (resultMap == null || resultMap.isEmpty()) {
            return;
        }
        if("bei_receiptimportedit".equals(actionId)) {
            // 是否数据发生更改
            if (Boolean.TRUE.equals(resultMap.get("dataChanged"))) {
                // 需要刷新当前行对应数据
                Integer rowIndex = (Integer)resultMap.get("rowIdx");
                DynamicObject rowData = getModel().getEntryEntity("entryentity").get(rowIndex);
                // 交易类型，汇入、转出
                rowData.set("creditdebitflag", resultMap.get("creditdebitflag"));
                rowData.set("bizdate", resultMap.get("bizdate"));
                rowData.set("currency", resultMap.get("currency"));
                rowData.set("amount", resultMap.get("amount"));
                // 交易账户
                rowData.set("accountbank", LendingDirectionEnum.OUT.getValue().equals(resultMap.get("creditdebitflag"))? resultMap.get("accno"): resultMap.get("recno"));

                // 本方账号
                rowData.set("accno", resultMap.get("accno"));
                // 本方户名
                rowData.set("accname", resultMap.get("accname"));
                // 本方开户行
                rowData.set("bankname", resultMap.get("bankname"));

                // 对方账号
                rowData.set("recno", resultMap.get("recno"));
                // 对方户名
                rowData.set("recname", resultMap.get("recname"));
                // 对方开户行
                rowData.set("recbankname", resultMap.get("recbankname"));

                // 交易流水号
                rowData.set("detailid", resultMap.get("detailid"));
                // 业务参考号
                rowData.set("bizrefno", resultMap.get("bizrefno"));
                // 款项用途
                rowData.set("use", resultMap.get("use"));
                // 摘要
                rowData.set("description", resultMap.get("description"));
                
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                // Writing the row back, refreshing the entry cache and redrawing the grid makes
                // the edited values visible and available to later operations.
                entryEntity.set(rowIndex, rowData);
                this.getModel().updateEntryCache(entryEntity);
                this.getView().updateView("entryentity");
            }
        } else if ("bei_receiptbatchedit".equals(actionId)) {
            // 批量修改成功后需要修改选中行数据
            if (Boolean.TRUE.equals(resultMap.get("dataChanged"))) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                String idxStr = (String)resultMap.get("rowIdxs");
                // Turns "[0, 2]" into "0, 2", which splits into "0" and " 2"; trim removes the
                // spaces before parsing. An empty selection string would not parse.
                idxStr = idxStr.substring(1, idxStr.length() -1);
                String[] rowIdxTokens = idxStr.split(",");
                for (String rowIdxToken : rowIdxTokens) {
                    int idx = Integer.parseInt(rowIdxToken.trim());
                    DynamicObject rowData = entryEntity.get(idx);
                    // The batch editor changes one field: every listed row receives the same key
                    // and value.
                    String fieldKey = (String)resultMap.get("key");
                    rowData.set(fieldKey, resultMap.get("value"));
                    // 如果修改的是交易类型，需要改变交易账户和对方账户信息
                    boolean isPay = LendingDirectionEnum.OUT.getValue().equals(rowData.getString("creditdebitflag"));
                    // Keeps accountbank consistent with the direction: a direction change re-picks
                    // the account, and an account edit updates it only when that account is the
                    // one the direction uses.
                    if ("creditdebitflag".equals(fieldKey)) {
                        if (isPay) {
                            rowData.set("accountbank", rowData.getString("accno"));
                        } else {
                            rowData.set("accountbank", rowData.getString("recno"));
                        }
                    } else if ("accno".equals(fieldKey) && isPay) {
                        rowData.set("accountbank", rowData.getString("accno"));
                    } else if ("recno".equals(fieldKey) && !isPay) {
                        rowData.set("accountbank", rowData.getString("recno"));
                    }
                    entryEntity.set(idx, rowData);
                }
                this.getModel().updateEntryCache(entryEntity);
                this.getView().updateView("entryentity");
                this.getView().showSuccessNotification(ResManager.loadKDString("批量操作成功。", "ElecImageUploadEdit_17", "tmc-bei-formplugin")); 
            }
        }
    }

	/**
	 * 设置附件识别结果列表
	 * 
	 * @return 识别成功且预校验通过的行index
	 */
	private List<Integer> setFileValidateEntity(String resultJson) {
		// An empty or missing result means recognition produced nothing, and the exception stops
		// the grid update.
		if (resultJson == null || resultJson.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("未成功解析：无电子回单记录，请重新导入。", "ElecImageUploadEdit_6", "tmc-bei-formplugin" ));
		}
		logger.info("resultJson: " + resultJson);
		// entry数据封装
		TableValueSetter tvs = new TableValueSetter();
		// 基本信息
		tvs.addField("editbtn");
		tvs.addField("requestid");
		tvs.addField("filename");
		tvs.addField("fileurl");
		tvs.addField("status");
		tvs.addField("failurereason");
		tvs.addField("prestatus");
		tvs.addField("prevalidate");
		tvs.addField("json");
		// Counters of recognized and failed files, shown as summary text and cached for the import
		// summary.
		int success = 0;
		int failure = 0;
		// 预校验通过的行列表
		List<Integer> successIndex = new ArrayList<>(10);
		
		@SuppressWarnings("unchecked")
        List<Object> dealResults = JSON.parseObject(resultJson, List.class);
		// Label for the edit column; placing it in a row makes the edit link appear for that row.
		String opColName = ResManager.loadKDString("编辑", "TransDetailFileImplEdit_5", "tmc-bei-formplugin");

		for (int i = 0; i < dealResults.size(); i++) {
			Object dealResult = dealResults.get(i);
			DealResultBean result = ((JSONObject) dealResult).toJavaObject(DealResultBean.class);
			// Results with status F keep their failure reason and get no edit label; results with
			// a status other than F or S add no row and are not counted.
			if ("F".equals(result.getStatus())) {
				failure++;
				// 识别失败的数据，不显示编辑按钮
				tvs.addRow(new Object[] { null, result.getRequestId(), result.getFileName(), result.getFileURL(), result.getStatus(),
						result.getFailureReason(), result.getPreStatus(), result.getPreValidate(), result.getJson()});
			} else if ("S".equals(result.getStatus())) {
				success++;

				// A recognized result carries its detail fields as a nested JSON string.
				ReceiptRecongnizeDetail resultDetail = JSON.parseObject(result.getJson(), ReceiptRecongnizeDetail.class);

				// 将识别的交易类型转换为借贷标识
				if (EmptyUtil.isNoEmpty(resultDetail.getFtradeType())) {
					// A non-empty recognized trade type equal to the OUT direction becomes the OUT
					// value; any other non-empty text becomes the IN value; an empty one stays as
					// it is.
					resultDetail.setFtradeType(LendingDirectionEnum.OUT.getDirect().equals(resultDetail.getFtradeType())
							? LendingDirectionEnum.OUT.getValue()
							: LendingDirectionEnum.IN.getValue());
				}
				// 根据实体对应字段数增加字段数
				tvs.addField("accountbank");
				tvs.addField("bizdate");
				tvs.addField("creditdebitflag");
				tvs.addField("amount");
				tvs.addField("currency");
				tvs.addField("detailid");
				tvs.addField("bizrefno");
				tvs.addField("description");
				tvs.addField("accno");
				tvs.addField("accname");
				tvs.addField("bankname");
				tvs.addField("recno");
				tvs.addField("recname");
				tvs.addField("recbankname");
				// Thousands separators are removed before parsing, e.g. "1,234.50" becomes
				// 1234.50; an empty amount becomes 0, while other non-numeric text throws.
				BigDecimal amount = new BigDecimal(EmptyUtil.isEmpty(resultDetail.getFamount())?"0":resultDetail.getFamount().replace(",",""));
				Date tradeDate = null;
                String fTradeDate = (resultDetail.getFtradeDate() == null ? "" : resultDetail.getFtradeDate()).trim();
                if (!EmptyUtil.isEmpty(fTradeDate)) {
                    // The trade date is cleared when it is within 2 minutes of the current time,
                    // so such a row needs its date entered by hand.
                    tradeDate = DateFormatUtil.FormatDate(fTradeDate);
                    // 校验识别到的回单交易时间不能是当前时间前2分钟，OCR跨行的交易时间使用的是当前时间
                    int diffMinute = DateUtils.getDiffMinute(tradeDate, new Date());
                    if (diffMinute < 2) {
                        tradeDate = null;
                    }
                }
				// The accountbank column is filled from the result bean's account, not from the
				// parsed detail.
				tvs.addRow(new Object[] { opColName,
						result.getRequestId(), 
						result.getFileName(), 
						result.getFileURL(),
						result.getStatus(), 
						result.getFailureReason(), 
						result.getPreStatus(), 
						result.getPreValidate(),
						result.getJson(),
						// 获取账号
						result.getAccno(),
						// 交易日期
						tradeDate, 
						// 交易类型
						resultDetail.getFtradeType(),
						// 交易金额
						amount,
						// 币种
						resultDetail.getFcurrency(),
						// 交易流水号
						resultDetail.getFtradeId(),
						// 业务参考号
						resultDetail.getFtradeNumber(),
						// 摘要
						resultDetail.getFabstract(),
						// 本方账号
						resultDetail.getFpaymentAccount(), 
						// 本方户名
						resultDetail.getFpaymentName(), 
						// 本方开户行
						resultDetail.getFpaymentBank(),
						// 对方账号
						resultDetail.getFpayeeAccount(), 
						// 对方户名
						resultDetail.getFpayeeName(), 
						// 对方开户行
						resultDetail.getFpayeeBank()
						});
				// 只记录预校验通过的行
				if ("S".equals(result.getPreStatus())) {
				    // The stored index is the position in the parsed result list; only successful
				    // rows that passed pre-validation are recorded.
				    successIndex.add(i);
				}
			}
		}
		// Existing rows are removed first, so a repeated recognition replaces the grid rather than
		// appending to it.
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// 先删除行数据
		model.deleteEntryData("entryentity");
		// 再新增
		model.beginInit();
		// 文件上传统计信息
		model.setValue(SUCCESS, ResManager.loadKDString("%s张识别成功。", "TransDetailFileImplEdit_0", "tmc-bei-formplugin", String.valueOf(success)));
		// Counts go into the summary fields between beginInit and endInit together with the new
		// rows.
		model.setValue(FAILURE, ResManager.loadKDString("%s张识别失败。", "TransDetailFileImplEdit_1", "tmc-bei-formplugin", String.valueOf(failure)));
		model.batchCreateNewEntryRow("entryentity", tvs);
		model.endInit();
		// The grid and both summary fields are redrawn after endInit so the new rows and counts
		// appear.
		this.getView().updateView("entryentity");
		this.getView().updateView(SUCCESS);
		this.getView().updateView(FAILURE);
		
		// 缓存统计信息，导入时使用
		getPageCache().put(SUCCESS, String.valueOf(success));
		getPageCache().put(FAILURE, String.valueOf(failure));
		return successIndex;
	}

	private void beginTask() {
		// The same attachment panel that registerListener listens on supplies the files to
		// recognize.
		AttachmentPanel control = (AttachmentPanel)this.getControl("attachmentpanelap");
		// 获取附件列表数据，是一个list，每个元素是一个map
		List<Map<String, Object>> attachmentData = control.getAttachmentData();
		// 附件数据转为JSON传给识别任务
		String dataJson = JSON.toJSONString(attachmentData);
		// With no attachments a message is shown and neither the progress bar, the task nor the
		// step change happens.
		if (attachmentData.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请上传数据文件后操作。", "ElecImageUploadEdit_7", "tmc-bei-formplugin" ));
			return;
		}

		// The progress bar starts before the task is submitted so polling runs while recognition
		// proceeds.
		this.start();
		// Total file count, read back by importData for its summary.
		getPageCache().put("total", String.valueOf(attachmentData.size()));
		// 异步执行运行识别任务
		ElecReceiptImportTask task = new ElecReceiptImportTask(this.getView().getPageId(), dataJson);
		logger.info("开始电子回单文件识别：attachmentData.size = " + attachmentData.size());
		// The task runs asynchronously with the current request context; this method returns at
		// once and onProgress picks up the results.
		ThreadPools.executeOnceIncludeRequestContext("receiptImportTask", task);
		// 设置当前步骤为识别中
		this.getModel().setValue(STEPSTATUS, STEP_RECONGNIZE);
		this.getView().setVisible(false,new String[]{BTN_SCAN});
		Tab tabap = (Tab)getControl("tabap");
        tabap.activeTab("tabrecongnize");
	}

	private void importData() {
		EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
		// The selection is read before the step changes so it reflects what the user confirmed.
		int[] selectRows = entryGrid.getSelectRows();
		// 设置当前步骤为导入中
		this.getModel().setValue(STEPSTATUS, STEP_IMPORT);
		// 遍历entry数据，将数据转化为回单数据并保存
		DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("entryentity");
		logger.info("开始电子回单导入：receiptSize = " + entryEntities.size() + ", selectRows: " + Arrays.toString(selectRows));
		int success = 0;
		for (int idx : selectRows) {
		    // Indexes past the current row count are skipped, as are rows whose recognition
		    // failed; both still count in selectRows.length for the summary.
		    if (idx >= entryEntities.size()) {
		        continue;
		    }
		    DynamicObject entryEntity = entryEntities.get(idx);
			// 该条电子回单识别失败，不允许导入
			if ("F".equals(entryEntity.getString("status"))) {
				continue;
			}
			// accountbank already holds the account chosen by direction (own account for outgoing,
			// counterparty otherwise).
			String bankAccountNumber = entryEntity.getString("accountbank");
			BigDecimal amount = entryEntity.getBigDecimal("amount");
			String currencyCode = entryEntity.getString("currency");
           
			// 收款信息
			String payeeAccount = entryEntity.getString("recno");
			String payeeName = entryEntity.getString("recname");
			String payeeBank = entryEntity.getString("recbankname");
			// 付款信息
			String paymentAccount = entryEntity.getString("accno");
			String paymentName = entryEntity.getString("accname");
			String paymentBank = entryEntity.getString("bankname");
			// 交易时间
			Date bizDate = entryEntity.getDate("bizdate");
			// 交易流水号
			String detailId = entryEntity.getString("detailid");
			// 交易方向及类型
			String tradeType = entryEntity.getString("creditdebitflag");
			String use = entryEntity.getString("use");
			String description = entryEntity.getString("description");
			String tradeNumber = entryEntity.getString("bizrefno");
			// 附件路径
			String fileUrl = entryEntity.getString("fileurl");

			logger.info("ReceiptFileImport. fileName: " + entryEntity.getString("filename") + ",accountBankNumber: "
					+ bankAccountNumber + ",detailId: " + detailId + ",currencyCode: " + currencyCode + ",amount: "
					+ amount + ",bizDate: " + bizDate);
			// Each row is saved in its own try block: any exception marks only that row F with its
			// message, and the loop continues with the next row.
			try {
				// 生成回单
				DynamicObject receipt = BusinessDataServiceHelper.newDynamicObject("bei_elecreceipt");
				// 获取交易账户
				DynamicObject accountBank = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id,company,bank",
						new QFilter[] { new QFilter("bankaccountnumber", "=", bankAccountNumber) });
				
				if (accountBank == null) {
					throw new KDBizException(ResManager.loadKDString("账号【%s】在银行账户中不存在，请先维护银行账户。", "ElecImageUploadEdit_18", "tmc-bei-formplugin", bankAccountNumber));
				}
				receipt.set("accountbank", accountBank);
				
				// 币种
				DynamicObject currency = BusinessDataServiceHelper.loadSingle("bd_currency", "id",
						new QFilter[] { new QFilter("number", "=", currencyCode).or(new QFilter("name", "=", currencyCode).and("issystem", "=", Boolean.valueOf(true))) });
				if (!EmptyUtil.isNoEmpty(currency)) {
					throw new KDBizException(ResManager.loadKDString("币种%s在【基础资料】-【币种】中不存在。", "ElecImageUploadEdit_15", "tmc-bei-formplugin", currencyCode));
				}
				receipt.set("currency", currency.get("id"));
				
				// The owning company comes from the bank account when it has one; otherwise the
				// first organization the current user is authorized for in this app is used, and
				// with none the company stays unset.
				DynamicObject company = accountBank.getDynamicObject("company");
				if (company != null) {
					Long companyId = (Long)company.getPkValue();
					logger.info("companyId: " + companyId + ",companyName: " + company.getString("name"));
					receipt.set("company", companyId);
				}
				// The bank account must reference a bank; a missing bank throws and fails the row.
				receipt.set("bank", accountBank.getDynamicObject("bank").getPkValue());
				
				if(accountBank.getDynamicObject("company") == null) {
	                long userId = RequestContext.get().getCurrUserId();
	                String appId = this.getView().getFormShowParameter().getAppId();
	                // 获取权限内组织
	                List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, "bei_elecreceipt", "47150e89000000ac");
	                if(!authOrgIds.isEmpty()) {
	                    receipt.set("company", authOrgIds.get(0));
	                }
				}
				// 对方信息--支出为收款，其他为付款
				boolean isPay = LendingDirectionEnum.OUT.getValue().equals(tradeType);
				receipt.set("oppbanknumber", isPay ? payeeAccount: paymentAccount);
				receipt.set("oppbankname", isPay ? payeeName: paymentName);
				receipt.set("oppbank", isPay ? payeeBank: paymentBank);
				receipt.set("oppunit", isPay ? payeeName: paymentName);
				// 收款相关信息
				receipt.set("recno", payeeAccount);
				receipt.set("recname", payeeName);
				receipt.set("recbankname", payeeBank);
				// 付款相关信息
				receipt.set("accno", paymentAccount);
				receipt.set("accname", paymentName);
				receipt.set("bankname", paymentBank);
				// The amount goes to debitamount when paying and to creditamount otherwise, and is
				// also kept in amount.
				receipt.set(isPay ? "debitamount" : "creditamount",amount);
				receipt.set("amount", amount);

				receipt.set("detailid", detailId);
				receipt.set("bizrefno", tradeNumber);
				receipt.set("bizdate", bizDate);
				receipt.set("detaildatetime", bizDate);

				receipt.set("uploadfilename", fileUrl);
				receipt.set("filepath", fileUrl);
				// 影像文件是否存在 1是
				receipt.set("fileflag", "1");
				// 数据完整度 1完整
				receipt.set("completeflag", "1");
				// 数据来源类型 1电子回单
				receipt.set("biztype", "1");
				receipt.set("use", use);
				receipt.set("description", description);
				receipt.set("remarks", description);
				receipt.set("creditdebitflag", tradeType);
				// 手动生成id，编码规则依赖
				
				long id = DBServiceHelper.genGlobalLongId();
				receipt.set("id", id);
				// 增加回单编号 e-ocr- + 回单id
				String receiptNo = "e-ocr-" + id;
				receipt.set("receiptno", receiptNo);
				
				receipt.set("datasource", "image");
				// 状态为已创建
				receipt.set("billstatus", "A");
				receipt.set("modifytime", DateUtils.getCurrentTime());

				// 单据编号通过编码规则生成
				String billNo = CodeRuleHelper.generateNumber("bei_elecreceipt", receipt, null, null);
				receipt.set("billno", billNo);
				// 保存数据
				
				SaveServiceHelper.save(new DynamicObject[]{receipt});
				// 设置回单导入成功。界面信息回单编号、单据编号
				entryEntity.set("receiptno", receiptNo);
				entryEntity.set("billno", billNo);
				entryEntity.set("importstatus", "S");
				logger.info("导入成功。 idx: " + idx + " receiptBillNo: " + billNo + " receiptNo: " + receiptNo + " detailId: " + detailId);
				success++;
			} catch(Exception e) {
				entryEntity.set("importstatus", "F");
				entryEntity.set("importreason", e.getMessage());
				logger.error("导入失败。 idx: " + idx + " Exception: " + e.getMessage() + ExceptionUtils.getExceptionStackTraceMessage(e));
			}
			// Writing the row back keeps the status and reason changes in the collection assigned
			// to the model below.
			entryEntities.set(idx, entryEntity);
		}
		// The summary combines cached totals with this run's counts, e.g. 5 files, 4 recognized, 3
		// selected, 2 imported, 1 failed.
		this.getModel().setValue("entryentity", entryEntities);
		this.getModel().setValue(SUCCESS, String.format(ResManager.loadKDString("共上传%1$s个电子回单文件，其中成功识别%2$s条电子回单（选择导入%3$s条，成功导入%4$s条），识别失败%5$s条。", "ElecImageUploadEdit_10", "tmc-bei-formplugin"), getPageCache().get("total"), 
				getPageCache().get(SUCCESS),selectRows.length, success, getPageCache().get(FAILURE)));
		// 冻结行选择
		entryGrid.setStopSelectRow(true);
		this.getView().updateView("entryentity");
		this.getView().updateView(SUCCESS);
		// A success message appears when at least one row was imported; if all failed, only the
		// row statuses show it.
		if (success > 0) {
			// 只要有部分成功就提示成功
			this.getView().showSuccessNotification(ResManager.loadKDString("回单导入成功。", "ElecImageUploadEdit_11", "tmc-bei-formplugin" ));
		}
	}
	/*
	 * 开始进度展现
	 */
	private void start() {
		// Resets the bar to 0 with a start message; later percentages come from onProgress
		// polling.
		ProgressBar progressBar = (ProgressBar)this.getView().getControl("progressbarap");
		progressBar.start();
		progressBar.setPercent(0, ResManager.loadKDString("开始执行...", "ElecImageUploadEdit_12", "tmc-bei-formplugin"));
		// Marks in the page cache that a progress run has started.
		getPageCache().put("progressBar","true");
	}
	
	/**
	 * 获取数据后展现确认步骤界面
	 */
	private void setConfirmView() {
		// 隐藏编辑按钮及识别、预校验状态相关列
		this.getView().setVisible(false,new String[]{"editbtn", "status" ,"failurereason", "prestatus", "prevalidate"});
		// 删除数据
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

		// 移除识别失败的数据
		entryEntity.removeIf(entry -> "F".equals(entry.getString("status")));
		// 更新缓存，界面数据更新
		this.getModel().updateEntryCache(entryEntity);
		// Failed rows are removed and the cache refreshed before the step changes, so
		// setViewByStep counts and selects only the remaining rows.
		this.getView().updateView("entryentity");
		// 切换当前步骤为确认导入步骤
		this.getModel().setValue(STEPSTATUS, STEP_CONFIRM);
	}
	
	/**
	 * 点击返回按钮，恢复界面状态到校验完成，等待校验或取消事件
	 */
	private void restoreConfirmView() {
		// 恢复编辑按钮及识别、预校验状态相关列
		this.getView().setVisible(true,new String[]{"editbtn","status" ,"failurereason", "prestatus", "prevalidate"});
		// 切换当前步骤为识别步骤
		this.getModel().setValue(STEPSTATUS, STEP_RECONGNIZE);
		// 设置校验成功与下一步按钮可见性
		this.getView().setVisible(false, new String[] { BTN_BACK,BTN_IMPORT});
		// Going back restores the review step: the editing and checking buttons return and the
		// import and back buttons are hidden.
		this.getView().setVisible(true, new String[] { BTN_NEXT,BTN_CHECK,"deleteentryap","batcheditap"});
	}
	
	/**
	 * 根据缓存的校验结果，更新界面行数据的预校验状态
	 */
	private void updateValidateResult() {
		// 获取界面行数据
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		
		// 校验通过的行
		List<Integer> successIndex = null;
		// Values exist only if put into ThreadCache earlier on the same thread; removing them
		// stops a later call from applying them again.
		if (ThreadCache.exists(SUCCESSINDEX)) {
		    successIndex = (List<Integer>)ThreadCache.get(SUCCESSINDEX);
			ThreadCache.remove(SUCCESSINDEX);
		}
		if (successIndex != null && !successIndex.isEmpty()) {
		    logger.info("successIndex: " + successIndex);
		    for (Integer idx: successIndex) {
		        // Each index is used directly as a current row position, and those rows are marked
		        // as passed with no message.
		        DynamicObject rowData = entryEntity.get(idx);
		        // 校验绑定数据成功，更新状态为S，且失败理由为空
		        rowData.set("prestatus", "S");
                rowData.set("prevalidate", null);
		    }
		}
		// 获取缓存的校验错误信息
        List<OperateErrorInfo> errorInfoList = null;
		if (ThreadCache.exists(ERRORINFO)) {
		    errorInfoList = (List<OperateErrorInfo>)ThreadCache.get(ERRORINFO);
			ThreadCache.remove(ERRORINFO);
		}
		if (errorInfoList != null && !errorInfoList.isEmpty()) {
			// OperateErrorInfo错误信息类
			for (OperateErrorInfo errorInfo: errorInfoList) {
			    // 错误级别
			    ErrorLevel errorLevel = errorInfo.getLevel();
			    // 错误所在行&信息，错误信息格式为:行_错误信息
			    int idx = Integer.parseInt(errorInfo.getMessage().split("_")[0]); 
			    DynamicObject rowData = entryEntity.get(idx);
			    // 错误信息
	            String errorMessage = errorInfo.getMessage().split("_")[1];
			    // 警告更新状态为S通过，错误更新状态为F
			    if (ErrorLevel.Warning.equals(errorLevel)) {
                    rowData.set("prestatus", "S");
                    rowData.set("prevalidate", errorMessage);
                    continue;
			    }
			    if (ErrorLevel.Error.equals(errorLevel)) {
	                rowData.set("prestatus", "F");
	                rowData.set("prevalidate", errorMessage);
			    }
			}
		}
		// Refreshes the entry cache and redraws the grid so the new statuses are visible.
		this.getModel().updateEntryCache(entryEntity);
        this.getView().updateView("entryentity");
	}
	
	/**
	 * 按不同步骤设置界面展现
	 * 1、确认步骤 -- 点击下一步按钮后触发
	 * 2、导入步骤 -- 确认导入后触发
	 */
	private void setViewByStep() {
		Wizard wizard = (Wizard)this.getControl("wizardap");
		// Parsed again from the model so the wizard matches whatever step was just set.
		int steps = Integer.parseInt(this.getModel().getValue(STEPSTATUS).toString());
		// 设置当前向导步骤
		Map<String, Object> currentStepMap = Collections.singletonMap("currentStep", steps -1);
        wizard.setWizardCurrentStep(currentStepMap);
        
        if (STEP_CONFIRM == steps) {//3
        	// 隐藏错误处理的按钮
        	this.getView().setVisible(false,new String[]{BTN_NEXT,BTN_CHECK,"deleteentryap",BTN_BATCH_EDIT,"imageap4",FAILURE});
        	this.getView().setVisible(true,new String[]{BTN_BACK,BTN_IMPORT});
        	// 总导入数据个数
        	DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        	this.getModel().setValue(SUCCESS, 
        			ResManager.loadKDString("共%s条回单数据可导入，请选择需要导入的回单数据。", "ElecImageUploadEdit_13", "tmc-bei-formplugin", entryEntity.size()));
        	// 默认选中校验完全通过的数据
    		List<Integer> successIndex = null;
    		if (ThreadCache.exists(SUCCESSINDEX)) {
    		    successIndex = (List<Integer>)ThreadCache.get(SUCCESSINDEX);
    			ThreadCache.remove(SUCCESSINDEX);
    		}
    		if (successIndex != null && !successIndex.isEmpty()) {
    			// Maps each current row to its seq - 1; e.g. rows with seq 1, 3 and 4 give [0, 2,
    			// 3], and successIndex [2, 3] maps through indexOf to current positions [1, 2],
    			// which are selected.
    			List<Integer> finalSuccessIndex = entryEntity.stream().map(row -> row.getInt("seq") - 1).collect(Collectors.toList());
    			finalSuccessIndex = 
    					successIndex.stream()
    					.map(finalSuccessIndex::indexOf)
    					.collect(Collectors.toList());
    			EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
    			entryGrid.selectRows(finalSuccessIndex.stream().mapToInt(i -> i).toArray(), 0);
    		} 
        } else if (STEP_IMPORT == steps) {//4
        	// 隐藏导入相关按钮，显示导入结果列及导出错误日志按钮
            this.getView().setVisible(false,new String[]{BTN_IMPORT,BTN_BACK});
            // At the import step the result columns, the receipt numbers and the error-log export
            // become visible, together with the cancel button.
            this.getView().setVisible(true,new String[]{"btncancel","billno","receiptno",IMPORTSTATUS,IMPORTFAILREASON,BTN_LOG_EXPORT});
        } 
	}

}
