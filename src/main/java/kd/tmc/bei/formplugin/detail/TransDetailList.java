/*
 * Drives the bank transaction detail list. Toolbar clicks open modal sync or online-query forms,
 * or run data sync helpers. Filter events narrow the list by company, account, bank and business
 * date, and operation hooks write status flags back to bei_transdetail records. Before an
 * operation, beforeDoOperation can cancel it after a permission check, or for withholding
 * confirmation after IsHasIntoAcc checks the selected rows and caches the sequence numbers of
 * accounted rows. After an operation, afterDoOperation and afterExecuteTransDownUp update
 * transfer, withholding and recered flags, save and refresh. Withholding confirmation continues in
 * a modal bei_ackbankhold form whose close callback may run genpaybill before changeRecordStatus
 * marks the records.
 */
package kd.tmc.bei.formplugin.detail;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.bei.business.opservice.elec.ViewReceiptService;
import kd.tmc.bei.common.helper.SyncQueryBankAccountHelper;
import kd.tmc.bei.common.init.SynTransDetailDataHelper;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * @Des 交易明细列表插件
 **/
public class TransDetailList extends AbstractTmcBillBaseList {

    private static final Log logger = LogFactory.getLog(TransDetailList.class);
    /**
     * Operation keys of the four transfer actions; afterExecuteTransDownUp acts on these keys
     * only, and only when the whole operation did not report success.
     */
    private static final List<String> OPERATORS = new ArrayList<>();
    static {
        OPERATORS.add("transdown");
        OPERATORS.add("transup");
        OPERATORS.add("canceltransdown");
        OPERATORS.add("canceltransup");
    }

    /**
     * 是否禁止双击行
     */
    protected boolean disableDoubleClick() {
        return true;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        BillList billList = this.getControl("billlistap");
        // Keys are lower-cased with a fixed English locale, so matching does not depend on the
        // key's case or on the default locale; unlisted keys get only the base class handling.
        switch(key.toLowerCase(Locale.ENGLISH)) {
            case "bar_online":
                OnlineQueryClick();
                break;
            case "update":
                // A failure of the bill number sync is logged and shown as an error notification
                // instead of propagating, and the list is refreshed whether or not the helper
                // threw.
                try {
                    SynTransDetailDataHelper.synBillnoData();
                }catch (Exception e) {
                    logger.error(e);
                    this.getView().showErrorNotification(e.getMessage());
                }
                billList.refresh();
                break;
            case "returndate":
                // Same pattern as update: the error is reported and the refresh still runs.
                try {
                    SynTransDetailDataHelper.returnBillnoData();
                }catch (Exception e) {
                    logger.error(e);
                    this.getView().showErrorNotification(e.getMessage());
                }
                billList.refresh();
                break;
            case "synctrans":
                syncTrans();
                break;
        }
    }

    /**
     * 同步银行交易流水信息
     * 调用查询账户信息
     */
    private void syncTrans(){
        // Opens bei_synctrans modally; SyncQueryBankAccountHelper.SyncAccount receives the current
        // list filters, the app id and updateFlag, which is true only when companies were added to
        // the company filter since the first call.
        FormShowParameter showForm = new FormShowParameter();
        showForm.setFormId("bei_synctrans");
        showForm.getOpenStyle().setShowType(ShowType.Modal);

        ControlFilters controlFilters = getControlFilters();
        String appId = this.getView().getFormShowParameter().getAppId();
        // 已选择加载过的会计主体
        boolean updateFlag = false;
        // The first call stores the company filter values as JSON under beforeSelectCompany and
        // leaves updateFlag false; the entry is written only here, so every later call compares
        // against that first snapshot.
        if(getPageCache().get("beforeSelectCompany") == null){
            List<Object> companyFilterList = controlFilters.getFilter("company.id");
            String companyIdsJson = JSON.toJSONString(companyFilterList);
            getPageCache().put("beforeSelectCompany",companyIdsJson);
        } else {
            String companyIdsJson = getPageCache().get("beforeSelectCompany");
            List<Object> beforeCompanyList = JSON.parseArray(companyIdsJson, Object.class);

            List<Object> currentCompanyList = controlFilters.getFilter("company.id");
            // Example: snapshot [1, 2] and current filter [1, 2, 3] leave [3], so updateFlag
            // becomes true; a current filter of [2], or one whose only new entry is the empty
            // string, leaves it false.
            List<Object> newCompanyList = currentCompanyList.stream().filter(e -> !beforeCompanyList.contains(e)).collect(Collectors.toList());
            boolean allBlank = newCompanyList.stream().allMatch(item -> "".equals(item));
            if(!EmptyUtil.isEmpty(newCompanyList) && !allBlank){
                updateFlag = true;
            }
        }

        SyncQueryBankAccountHelper.SyncAccount(controlFilters, showForm, appId, "bei_transdetail", updateFlag);

		// The action id is synctrans; closedCallBack here matches only bei_ackbankhold, so closing
		// this form runs only the base class handling.
		showForm.setCloseCallBack(new CloseCallBack(this, "synctrans"));
		
        getView().showForm(showForm);
    }

    /**
     * 在线查询
     */
    private void OnlineQueryClick() {
        // Does nothing when no rows are selected; otherwise the selected primary keys go to the
        // online query form.
        List<Long> idList = getSelectedIdList();
        if(idList != null && idList.size() > 0)
            showOnLineQueryFrm(idList);
    }

    /**
     * Passes the ids and the query type detail as custom params to the modal bei_onlinequery form,
     * which gets no close callback.
     */
    private void showOnLineQueryFrm(List<Long> idList) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bei_onlinequery");
        parameter.getCustomParams().put("idList", idList);
        parameter.getCustomParams().put("query", "detail");
        getView().showForm(parameter);
    }
    
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //根据源单带入默认值
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        //调整场景判断
        boolean lookUp = listShowParameter.isLookUp();
        // In lookup mode none of the default value adjustments below apply.
        if(lookUp){
            return;
        }
        // When drilled into from cas_multitag or am_dormancyrpt, the defaults of the company,
        // business date and financial type columns are cleared, so values passed for the parent
        // view do not filter this list.
        if(Arrays.asList("cas_multitag", "am_dormancyrpt").contains(listShowParameter.getParentFormId())){
            // 查看更多下钻至交易明细带入的参数不适合交易明细
           FilterColumn comFilColumn = args.getFilterColumn("company.name");
            FilterColumn bizFilColumn = args.getFilterColumn("bizdate");
            FilterColumn finTypeColumn = args.getFilterColumn("financialtype.name");
            comFilColumn.setDefaultValue(null);
            bizFilColumn.setDefaultValue(null);
            finTypeColumn.setDefaultValue(null);
        }
        // Runs after the clearing above, so defaults this helper sets on the common columns are
        // not wiped by it.
        AccountBankHelper.filterContainerInitForAccountManagerTransfer((ListShowParameter)this.getView().getFormShowParameter(), args.getCommonFilterColumns(), this.getPageCache());
        //交易日期
        String bizDate = (String) listShowParameter.getCustomParam("bizdate");

        // A bizdate custom param sets both ends of the bizdate range to the same value, so the
        // list opens on that single date; each common column is cast to CommonFilterColumn while
        // scanning.
        if (bizDate != null) {
            Iterator filterColumnIterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();

            while (filterColumnIterator.hasNext()) {
                FilterColumn filterColumn = (FilterColumn) filterColumnIterator.next();
                String fieldName = filterColumn.getFieldName();
                CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
                if ("bizdate".equals(fieldName)) {
                    commonFilter.setDefaultValues(new Object[]{bizDate, bizDate});
                }

            }
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String source = (String) listShowParameter.getCustomParam("source");
        // 如果源单是余额--跳转后 只显示跳转后那个账户的交易明细
        if ("bei_bankbalance".equals(source)) {
            String accountBankId = (String) listShowParameter.getCustomParam("accountbank.id");
            String companyId = (String) listShowParameter.getCustomParam("company.id");
            String bankId = (String) listShowParameter.getCustomParam("bank.id");
            if (accountBankId != null) {
                qFilters.add(new QFilter("accountbank", QCP.equals, Long.valueOf(accountBankId)));
            }
            if (companyId != null) {
                qFilters.add(new QFilter("company", QCP.equals, Long.valueOf(companyId)));

                //给主组织设置值，权限服务器会对主组织进行过滤
                List<Long> orgIds = new ArrayList(10);
                orgIds.add(Long.valueOf(companyId));
                // The company id also becomes the main organization filter, a one-element in list,
                // which the permission filtering applies to that company.
                e.setMainOrgQFilter(new QFilter("company", QCP.in, orgIds));
            }
            if (bankId != null) {
                qFilters.add(new QFilter("bank", QCP.equals, Long.valueOf(bankId)));
            }

            // 只移除第一个金融组织类型过滤条件
            Iterator<QFilter> iterator = qFilters.iterator();
            while(iterator.hasNext()){
                QFilter qFilter = iterator.next();
                String property = qFilter.getProperty();
                if("accountbank.bank.finorgtype.id".equals(property)) {
                    iterator.remove();
                    break;
                }
            }
        }

        // Logged whatever the source, after all changes above.
        logger.info("TransDetailList: " + qFilters);
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        //银行下拉 过滤金融组织类型为银行
        CommonFilterColumn source = (CommonFilterColumn)args.getSource();
        // For the bank name column, adds to any existing filters one that limits choices to
        // financial organizations whose type is the BANK value of FinOrgTypeEnum.
        if (StringUtils.equals(source.getFieldName(), "accountbank.bank.name")) {
            List<QFilter> qFilterList = new ArrayList<QFilter>(10);
            qFilterList.add(new QFilter("finorgtype.type", QCP.equals, FinOrgTypeEnum.BANK.getValue()));
            args.getQFilters().addAll(qFilterList);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        //选择银行过滤金融组织类型为银行
        if(StringUtils.equals("accountbank.bank.id", args.getFieldName()) || StringUtils.equals("accountbank.bank.name", args.getFieldName())){
            List<QFilter> qFilterList = new ArrayList<QFilter>(10);
            qFilterList.add(new QFilter("finorgtype.type", QCP.equals, FinOrgTypeEnum.BANK.getValue()));
            args.setQfilters(qFilterList);
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        boolean executeResult = false;
        // Success path: loads the records of the rows selected in the list and updates them by
        // key; every key, including receipt and bankwithholding which change no field here, ends
        // in the single save below.
        if (!EmptyUtil.isEmpty(operationResult) && operationResult.isSuccess()) {
            executeResult = true;
            //常规操作：上拨、下拨、撤销上拨、撤销下拨
            QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())};
            DynamicObject[] transdetails = BusinessDataServiceHelper.load("bei_transdetail", "id,istransup,istransdown,isbankwithholding,receredtype", qFilters);
            switch(operateKey) {
                case "receipt": //查看回单
            	    List<Object> pkList = new ArrayList<>(10);
            	    // The operation message carries receipt ids separated by semicolons; each
            	    // piece becomes one id passed to openReceiptById.
            	    String receiptID = args.getOperationResult().getMessage();
            	    pkList.addAll(Arrays.asList(receiptID.split(";")));

            		ViewReceiptService service = new ViewReceiptService();
            		service.openReceiptById(this.getView(), pkList.toArray());
            	break;
                case "transup":
                    for(DynamicObject transdetail : transdetails) {
                        transdetail.set("istransup", "1");
                    }
                    break;
                case "canceltransup":
                    for(DynamicObject transdetail : transdetails) {
                        transdetail.set("istransup", "0");
                    }
                    break;
                case "transdown":
                    for(DynamicObject transdetail : transdetails) {
                        transdetail.set("istransdown", "1");
                    }
                    break;
                case "canceltransdown":
                    for(DynamicObject transdetail : transdetails) {
                        transdetail.set("istransdown", "0");
                    }
                    break;
                case "bankwithholding": // 银行代扣
                    // Full success opens bei_ackbankhold with isAllSuccess TRUE; closedCallBack
                    // finishes the confirmation when that form closes.
                    List<Object> successPkIds = operationResult.getSuccessPkIds();
                    showForm("bei_ackbankhold","bei_ackbankhold",successPkIds,Boolean.TRUE);
                    break;
                case "cancelbankwithholding": //取消银行代扣
                    for(DynamicObject transdetail : transdetails) {
                        transdetail.set("isbankwithholding", "0");
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("取消确认代扣成功。", "TransDetailList_11", "tmc-bei-formplugin", new Object[0]));
                    break;
                case "recered": // 已落实
                    // recered moves Pending rows to ACCOUNTED and cancelrecered moves ACCOUNTED
                    // rows back to Pending; rows in other states are left as they are.
                    receredOp(operateKey, transdetails);
                    break;
                case "cancelrecered": // 取消已落实
                    receredOp(operateKey, transdetails);
                    break;
                default:
            }
            TmcDataServiceHelper.save(transdetails);
            // Only the four transfer keys refresh the list after the save.
            if(Arrays.asList("transup","canceltransup","transdown","canceltransdown").contains(operateKey)){
                this.getView().invokeOperation("refresh");
            }
        } else if (!EmptyUtil.isEmpty(operationResult) && ("recered".equals(operateKey) || "cancelrecered".equals(operateKey))) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds.size() > 0) {
                DynamicObject[] transdetails = TmcDataServiceHelper.load("bei_transdetail", "id,receredtype", new QFilter[]{new QFilter("id", QCP.in, successPkIds)});
                receredOp(operateKey, transdetails);
                TmcDataServiceHelper.save(transdetails);
                this.getView().invokeOperation("refresh");
            }
            //银行代扣选择收款的情况
        } else if (!EmptyUtil.isEmpty(operationResult) && "bankwithholding".equals(operateKey)) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds.size() > 0) {
                showForm("bei_ackbankhold", "bei_ackbankhold", successPkIds,Boolean.FALSE);
            }
        } else if (!EmptyUtil.isEmpty(operationResult) && "cancelbankwithholding".equals(operateKey)) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds.size() > 0) {
                DynamicObject[] transdetails = TmcDataServiceHelper.load("bei_transdetail",
                        "id,isbankwithholding", new QFilter[]{new QFilter("id", QCP.in, successPkIds)});
                ackHoldingOp(operateKey, transdetails);
                TmcDataServiceHelper.save(transdetails);
                this.getView().invokeOperation("refresh");
            }
        }

        // 上拨/下拨撤销上拨/下拨
        afterExecuteTransDownUp(args, executeResult);
    }

    /**
     * 上拨/下拨/撤销上拨/撤销下拨，操作执行完毕后
     * @param args
     */
    private void afterExecuteTransDownUp(AfterDoOperationEventArgs args, Boolean executeResult) {
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Handles only a non-successful result for one of the OPERATORS keys, so only the success
        // ids of a partly successful transfer get updated.
        if (executeResult || EmptyUtil.isEmpty(operationResult) || !OPERATORS.contains(operateKey)) {
            return;
        }

        // 成功
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        if (successPkIds.size() <= 0) {
            return;
        }

        // 查询成功的交易明细信息
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", successPkIds)};
        DynamicObject[] transDetails = BusinessDataServiceHelper.load("bei_transdetail", "id,istransup,istransdown,isbankwithholding,receredtype", qFilters);
        if (transDetails.length <= 0) {
            return;
        }
        // 是否下拨操作
        boolean isTransDown = false;
        // Example: canceltransdown gives isTransDown true and status "0", so istransdown is
        // cleared; transup gives isTransDown false and status "1", so istransup is set.
        if (operateKey.equals("transdown") || operateKey.equals("canceltransdown")) {
            isTransDown = true;
        }
        // 上拨/下拨/撤销上拨/撤销下拨 状态
        String status = "1";
        if (operateKey.equals("canceltransup") || operateKey.equals("canceltransdown")) {
            status = "0";
        }
        for (DynamicObject transDetail : transDetails) {
            if (isTransDown) {
                transDetail.set("istransdown", status);
            } else {
                transDetail.set("istransup", status);
            }
        }
        // 保存操作状态
        TmcDataServiceHelper.save(transDetails);
        this.getView().invokeOperation("refresh");
    }


    /**
     * 操作已落实按钮
     *
     * @param opName
     * @param transdetails
     */
    private void receredOp(String opName, DynamicObject[] transdetails) {
        // Any opName other than recered or cancelrecered changes nothing.
        for (DynamicObject transdetail : transdetails) {
            if ("recered".equals(opName)) {
                if (ReceredtypeEnum.Pending.getValue().equals(transdetail.getString("receredtype"))) {
                    transdetail.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
                }
            } else if ("cancelrecered".equals(opName)) {
                if (ReceredtypeEnum.ACCOUNTED.getValue().equals(transdetail.getString("receredtype"))) {
                    transdetail.set("receredtype", ReceredtypeEnum.Pending.getValue());
                }
            }
        }
    }

    /**
     * Sets isbankwithholding to "1" for bankwithholding or "0" for cancelbankwithholding, only
     * where the current value differs; the flag is read as a boolean and written as a string.
     */
    private void ackHoldingOp(String opName, DynamicObject[] transdetails) {
        for (DynamicObject transdetail : transdetails) {
            if ("bankwithholding".equals(opName)) {
                if (!transdetail.getBoolean("isbankwithholding")) {
                    transdetail.set("isbankwithholding", "1");
                }
            } else if ("cancelbankwithholding".equals(opName)) {
                if (transdetail.getBoolean("isbankwithholding")) {
                    transdetail.set("isbankwithholding", "0");
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The receipt and payment bill keys check permission for the current user and organization
        // against bei_betransdetail_imp in app cas; any result other than 1 cancels the operation
        // and shows the built message.
        AbstractOperate op = (AbstractOperate)args.getSource();
        String opKey = op.getOperateKey();
        String userId = RequestContext.get().getUserId();
        int checkPermission = 0;
        String opName;
        switch(opKey) {
            case "tblgenrecbill":
                checkPermission = PermissionServiceHelper.checkPermission(Long.valueOf(userId), RequestContext.get().getOrgId(), "cas", "bei_betransdetail_imp", "06V79L92HCIC");
                if (checkPermission != 1) {
                    args.setCancel(true);
                    opName = ResManager.loadKDString("生成收款单", "TransDetailList_7", "tmc-bei-formplugin",
                            new Object[0]);
                    tipMessage(opName);
                }
                break;
            case "tblgenpaybill":
                checkPermission = PermissionServiceHelper.checkPermission(Long.valueOf(userId), RequestContext.get().getOrgId(), "cas", "bei_betransdetail_imp", "06V7DKO=Y6M7");
                if (checkPermission != 1) {
                    args.setCancel(true);
                    opName = ResManager.loadKDString("生成付款单", "TransDetailList_8", "tmc-bei-formplugin",
                            new Object[0]);
                    tipMessage(opName);
                }
                break;
            case "bankwithholding": //确认代扣开关处理逻辑
                // Withholding confirmation is cancelled when IsHasIntoAcc rejects the selection;
                // that check also fills the page cache entry read later by closedCallBack.
                BillList list = this.getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
                if (IsHasIntoAcc(selectedRows)) {
                    args.setCancel(true);
                }
                break;
        }
    }

    /**
     * 判断是否满足银行代扣，银行行下拨，收款金额=0的条件
     * @param selectedRows
     * @return
     */
    private Boolean IsHasIntoAcc(ListSelectedRowCollection selectedRows) {
        // An empty selection counts as rejected, so confirmation is cancelled without a tip.
        if (EmptyUtil.isEmpty(selectedRows)) {
            return Boolean.TRUE;
        }else {
            List<Object> rowKeyList = new ArrayList(10);
            List<Object> detailIdList = new ArrayList(10);
            for (ListSelectedRow row : selectedRows) {
                // Row keys are zero-based; adding one gives the sequence numbers shown in the
                // list, so the first row is reported as 1.
                int rowKey = row.getRowKey() + 1;
                //获取交易明细的id 再通过id查询交易明细
                Object primaryKeyValue = row.getPrimaryKeyValue();
                // Each selected row is loaded on its own through the bei_transdetail_cas entity;
                // rows that load nothing are skipped.
                DynamicObject transdetail = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bei_transdetail_cas");
                //判断银行代扣、银行下拨、收款
                if (!EmptyUtil.isEmpty(transdetail)) {
                    boolean isbankwithholding = (Boolean) transdetail.get("isbankwithholding");
                    boolean istransdown = (Boolean) transdetail.get("istransdown");
                    BigDecimal debitamount = (BigDecimal) transdetail.get("debitamount");
                    // A row is rejected when withholding is already confirmed, it was transferred
                    // down, or its debit amount is exactly zero; compareTo ignores scale, so 0.00
                    // counts as zero.
                    if (isbankwithholding || istransdown || debitamount.compareTo(BigDecimal.ZERO) == 0) {
                        rowKeyList.add(rowKey);
                    }

                    // Rows already ACCOUNTED, or with zero debit, are collected separately; after
                    // the withholding form closes, these rows block generating a payment bill.
                    if (transdetail.get("receredtype").equals(ReceredtypeEnum.ACCOUNTED.getValue()) || debitamount.compareTo(BigDecimal.ZERO) == 0) {
                        detailIdList.add(rowKey);
                    }
                }
            }
            // Any rejected row cancels the whole confirmation; the tip lists their sequence
            // numbers, for example [1, 4], and the cache entry is not written.
            if (rowKeyList.size() > 0) {
                StringBuilder sb = new StringBuilder();
                String no = ResManager.loadKDString("序号", "TransDetailList_12", "tmc-bei-formplugin", new Object[0]);
                sb.append(no);
                sb.append(rowKeyList);
                sb.append(ResManager.loadKDString("银行代扣为否且银行下拨为否且付款金额不等于0的记录才允许代扣确认。",
                        "TransDetailList_13", "tmc-bei-formplugin", new Object[0]));
                this.getView().showTipNotification(sb.toString());
                return Boolean.TRUE;
            }
            // 缓存详情id
            this.getPageCache().put("detailIdList", detailIdList.toString());
        }
        return Boolean.FALSE;
    }

    /**
     * 银行代扣选择收款单,打开选择收款单的页面
     * @param formId
     * @param callBackBtn
     * @param successPkIds
     */
    public void showForm(String formId,String callBackBtn,List<Object> successPkIds, boolean isAllSuccess){
        // successPkIds and isAllSuccess travel to the form as custom params; callBackBtn becomes
        // the action id that closedCallBack matches.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setCustomParam("successPkIds",successPkIds);
        fsp.setCustomParam("isAllSuccess",isAllSuccess);
        fsp.setFormId(formId);
        CloseCallBack callBack = new CloseCallBack(this, callBackBtn);
        fsp.setCloseCallBack(callBack);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent args) {
        super.closedCallBack(args);
        String actionId = args.getActionId();
        if(StringUtils.equals(actionId,"bei_ackbankhold")) {
            // The returned map is expected to carry istopay, isAllSuccess and successPkIds; an
            // empty or null map ends the callback with no change.
            Map returnData = (HashMap) args.getReturnData();
            if (!EmptyUtil.isEmpty(returnData)) {
                Boolean istopay = (Boolean)returnData.get("istopay");
                Boolean isAllSuccess = (Boolean)returnData.get("isAllSuccess");
                List<Object> successPkIds = (List<Object>)returnData.get("successPkIds");
                // With istopay, payment bills are generated first, and only the ids genpaybill
                // reports as successful get their status changed; otherwise the ids returned by
                // the form are marked directly.
                if(istopay) {
                    String detailIdList = this.getPageCache().get("detailIdList");
                    // Strips the brackets of the cached list string: "[3, 5]" leaves "3, 5", which
                    // stops the flow with a tip, while "[]" leaves an empty string and lets it
                    // continue.
                    String row = detailIdList.substring(1, detailIdList.length() - 1);
                    if (StringUtils.isNotEmpty(row) && !row.equals("")) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("交易明细“%s”为“已确认”状态，只有“待确认”状态的交易明细才能生成付款单。", "TransDetailList_16", "tmc-bei-formplugin", new Object[0]), detailIdList));
                        return;
                    }
                    Object []successIds = successPkIds.toArray();
                    OperateOption operateOption = OperateOption.create();
                    String returnDataStr = SerializationUtils.toJsonString(returnData);
                    // The whole returned map is serialized to JSON and given to genpaybill as the
                    // operation variable returnDataByOpHolding.
                    operateOption.setVariableValue("returnDataByOpHolding", returnDataStr);
                    OperationResult operationResult = null;
                    try {
                        operationResult = TmcOperateServiceHelper.execOperate("genpaybill", "bei_transdetail_cas", successIds, operateOption);
                    } catch (Exception e){
                        logger.error(e);
                        this.getView().showErrorNotification(e.getMessage());
                    }
                    if(operationResult != null && operationResult.isSuccess()) {
                        List<Object> successGenPayPkIds = operationResult.getSuccessPkIds();
                        //无论是全部成功或部分成功代扣确认都进行处理
                        changeRecordStatus(successGenPayPkIds,istopay,isAllSuccess);
                    }
                } else {
                    changeRecordStatus(successPkIds,istopay,isAllSuccess);
                }
            }
        }
    }

    /**
     * An empty id list does nothing, with no notice or refresh. Otherwise the records are marked
     * as withholding confirmed, also as recered when istopay, then saved; the success notice
     * appears only when isAllSuccess.
     */
    private void changeRecordStatus(List<Object> successPkIds, boolean istopay,boolean isAllSuccess){
        if (successPkIds.size() > 0) {
            DynamicObject[] transdetails = TmcDataServiceHelper.load("bei_transdetail",
                    "id,isbankwithholding,receredtype", new QFilter[]{new QFilter("id", QCP.in, successPkIds)});
            ackHoldingOp("bankwithholding", transdetails);
            if(istopay) {
                receredOp("recered",transdetails);
            }
            TmcDataServiceHelper.save(transdetails);
            if(isAllSuccess){ //判断是否全部成功
                this.getView().showSuccessNotification(ResManager.loadKDString("确认代扣成功。", "TransDetailList_10", "tmc-bei-formplugin", new Object[0]));
            }
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 提示信息
     *
     * @param opName
     */
    private void tipMessage(String opName) {
        // Joins localized fragments in a fixed order: the no-permission lead, the form caption,
        // the operation text, opName, the function permission text ending with the organization
        // label, opName again and the contact-administrator tail; the square brackets beside the
        // inserted values come from the fragments' format arguments.
        String noPermissionMsg = String.format(ResManager.loadKDString("很抱歉！您没有%s", "TransDetailList_0", "tmc-bei-formplugin", new Object[0]), "[");
        String displayName = this.getView().getFormShowParameter().getCaption();
        String operationMsg = String.format(ResManager.loadKDString("%1$s的操作%2$s", "TransDetailList_1", "tmc-bei-formplugin", new Object[0]), "]", "[");
        String controlName = ResManager.loadKDString("组织", "TransDetailList_6", "tmc-bei-formplugin", new Object[0]);
        String funcPermissionMsg = (new StringBuilder(String.format(ResManager.loadKDString("%1$s的功能权限，可能是没有赋予当前%2$s。", "TransDetailList_5", "tmc-bei-formplugin", new Object[0]), "]", "["))).append(controlName).toString();
        String contactAdminMsg = String.format(ResManager.loadKDString("%s权限，请联系管理员", "TransDetailList_4", "tmc-bei-formplugin", new Object[0]), "]");
        String msgString = String.format("%s%s%s%s%s%s%s", noPermissionMsg, displayName, operationMsg, opName, funcPermissionMsg, opName, contactAdminMsg);
        this.getView().showTipNotification(msgString);
    }



}
