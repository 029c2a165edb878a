/*
 * Backs the list of offline transaction details. It hides rows whose source is direct bank
 * connection or IFM and rows on virtual accounts. It sets up the default common filters, including
 * a bank-account dropdown, and reacts to toolbar operations. State passes between callbacks
 * through the page cache: "commonFilterChangeFlag" and "accountItems" control when the dropdown is
 * rebuilt, and "deleteReceiptNo" carries receipt numbers from beforeDoOperation to
 * afterDoOperation on delete. File import is a chain of modal forms. showRecFileForm returns to
 * closedCallBack under "tblfilerec", which opens showImportProcess, whose close under
 * "file_process" refreshes the list or reports failure.
 */
package kd.tmc.bei.formplugin.detail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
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
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.bei.business.opservice.elec.ViewReceiptService;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 离线交易明细列表插件
 *
 */
public class TransDetailImportList extends AbstractTmcBillBaseList{

    private static final Log logger = LogFactory.getLog(TransDetailImportList.class);

    /**
     * Holds the arguments of the most recent filterContainerInit so that a search click can run
     * the initialisation again. It stays null until the platform has called filterContainerInit
     * once.
     */
    private FilterContainerInitArgs initArgs;

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        //查询条件变化标志：用于控制银行账号帮助数据的加载
        if(currentCommonFilter != null){
            List<Object> fieldNameList = currentCommonFilter.get("FieldName");
            // A change to the company or bank filter sets the flag, so the re-initialisation below
            // rebuilds the bank-account options instead of reusing the cached ones.
            if(fieldNameList.contains("company.id") || fieldNameList.contains("bank.bank_cate.id")){
                getPageCache().put("commonFilterChangeFlag", "true");
            }
        }
        // Runs the filter initialisation again with the stored arguments, so the account dropdown
        // follows the new company and bank selection.
        filterContainerInit(initArgs);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The filters are serialised before the two exclusions below are appended, so the cached
        // "qfilters" hold only the filters already present on the event.
        cacheQFilter(e.getQFilters());
        //排除银企直联和IFM来源的流水
        QFilter filter = new QFilter("datasource", "not in", new String[]{DataSourceEnum.FROMBANK.getValue(), DataSourceEnum.FROMIFM.getValue()});
        e.getQFilters().add(filter);
        //隐藏虚拟账户
        QFilter qFilter = VisibleVirtualAcctHelper.notVirtualAcctIdQf();
        e.getQFilters().add(qFilter);
    }

    /**
     * 将当前过滤条件序列化后放入页面缓存
     */
    private void cacheQFilter(List<QFilter> qFilterList){
        // Each QFilter is turned into its serialised string, and the whole list is stored as one
        // JSON array under "qfilters", replacing any earlier value.
        List<String> qFilterStrList = new ArrayList<>(qFilterList.size());
        for(QFilter qFilter : qFilterList){
            qFilterStrList.add(qFilter.toSerializedString());
        }
        getPageCache().put("qfilters",SerializationUtils.toJsonString(qFilterStrList));
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        initArgs = args;
        //默认查询条件
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // Each common filter column is cast to CommonFilterColumn and configured by its field
        // name. Fields not named in the switch are left unchanged.
        for (FilterColumn listFilter : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn)listFilter;
            String fieldName = commFilter.getFieldName();
            switch (fieldName){
                case "modifytime":
                    // Gives the modification-time filter a fixed default option and makes it
                    // mandatory, so every search carries a time condition.
                    commFilter.setDefaultValue("13");
                    commFilter.setMustInput(true);
                    break;
                case "company.name":
                    // Stores the values of all company options as a JSON list under "companyids".
                    // Their order is the order of the combo items.
                    List<ComboItem> comboItems = commFilter.getComboItems();
                    List<String> companyids = new ArrayList(comboItems.size());
                    for (ComboItem comboItem : comboItems) {
                        companyids.add(comboItem.getValue());
                    }
                    this.getPageCache().put("companyids", SerializationUtils.toJsonString(companyids));
                    break;
                case "accountbank.bankaccountnumber":
                    // The flag is empty only before the first load, so setting it to "true" here
                    // makes the first initialisation build the account list.
                    if (EmptyUtil.isEmpty(getPageCache().get("commonFilterChangeFlag"))) {
                        getPageCache().put("commonFilterChangeFlag", "true");
                    }
                    String commonFilterChangeFlag = getPageCache().get("commonFilterChangeFlag");
                    List<ComboItem> accountItems = null;
                    String accountItemsStr = getPageCache().get("accountItems");
                    if(EmptyUtil.isNoEmpty(accountItemsStr)){
                        accountItems = SerializationUtils.fromJsonStringToList(accountItemsStr, ComboItem.class);
                    }
                    //区分当前是否数据初始化或银行账号的组织、银行变化，控制是否重新加载银行账号
                    if(EmptyUtil.isNoEmpty(commonFilterChangeFlag) && Boolean.parseBoolean(commonFilterChangeFlag)){
                        QFilter orgUseBankAccountQFilter = getOrgUseBankAccountQFilter();
                        // The org filter is null when no organisation ids are cached. In that case
                        // nothing is loaded and the flag stays "true", so the next initialisation
                        // tries again.
                        if(orgUseBankAccountQFilter != null){
                            String selectProperties = "id,name,number,bankaccountnumber";
                            Map<Object,DynamicObject>  accountBanks = TmcDataServiceHelper.loadFromCache("bd_accountbanks",selectProperties, new QFilter[]{orgUseBankAccountQFilter});
                            accountItems = new ArrayList<ComboItem>(10);
                            // Each account becomes an option with its bank account number as
                            // caption and its id as value. If the query finds none, one "不限"
                            // option with an empty value is used instead.
                            if (accountBanks != null && accountBanks.size() > 0) {
                                for (Map.Entry<Object, DynamicObject> entrySet : accountBanks.entrySet()) {
                                    DynamicObject account = entrySet.getValue();
                                    ComboItem item = new ComboItem();
                                    item.setCaption(new LocaleString(account.getString("bankaccountnumber")));
                                    item.setValue(account.getString("id"));
                                    accountItems.add(item);
                                }
                            }else{
                                accountItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限", "TmcTradeFilterPlugin_0", "tmc-fbp-formplugin")),""));
                            }
                            getPageCache().put("accountItems", SerializationUtils.toJsonString(accountItems));
                            // Clearing the flag after a successful build means later
                            // initialisations reuse the cached items until a company or bank
                            // change sets it again.
                            getPageCache().put("commonFilterChangeFlag", "false");
                        }
                    }
                    // The first item becomes the default value. With loaded accounts this is the
                    // first entry in the map's iteration order; with no accounts it is the empty
                    // "不限" value.
                    if(accountItems != null && accountItems.size() > 0){
                        commFilter.setComboItems(accountItems);
                        commFilter.setDefValue(accountItems.get(0).getValue());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        // Only delete does any work here. It needs the selected rows' receipt data before they are
        // removed, because afterDoOperation can no longer query them.
        if ("delete".equals(operateKey)) {
            BillList list = (BillList)getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            Set<Object> pkSet = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            DynamicObjectCollection details = QueryServiceHelper.query("bei_betransdetail_imp", "id, receiptno, datasource, ismatchereceipt", new QFilter[]{
                    new QFilter("id", "in", pkSet)});
            //过滤流水来源为"生成回单"且已关联回单的记录。
            List<String> receiptNoList = new ArrayList(10);
            if (EmptyUtil.isNoEmpty(details))
                for (DynamicObject detail : details) {
                    // Only rows generated from receipts that are already linked to an electronic
                    // receipt pass. Their receipt numbers are later unlinked from the receipts.
                    if (DataSourceEnum.RECEIPTGEN.getValue().equals(detail.getString("datasource")) && detail.getBoolean("ismatchereceipt")) {
                        receiptNoList.add(detail.getString("receiptno"));
                    }
                }
            // Any value left by an earlier delete is removed first, so a delete with no linked
            // receipts cannot reuse stale numbers.
            getView().getPageCache().remove("deleteReceiptNo");
            // The list is stored through List.toString, so two numbers R1 and R2 are saved as
            // "[R1, R2]". afterDoOperation parses it back by that bracket-and-comma shape.
            if (!receiptNoList.isEmpty())
                getView().getPageCache().put("deleteReceiptNo", receiptNoList.toString());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Nothing below runs when the result is missing or failed. For a failed delete the
        // receipts stay linked and the cached numbers wait for the next delete to clear them.
        if(EmptyUtil.isEmpty(operationResult) || !operationResult.isSuccess()){
            return;
        }
        switch (operateKey){
            case "receipt":
                List<Object> pkList = new ArrayList<>(10);
                // The receipt operation returns the receipt id in its result message, and that id
                // is passed as the single key to open.
                String receiptID = args.getOperationResult().getMessage();
                pkList.add(receiptID);
                ViewReceiptService service = new ViewReceiptService();
                service.openReceiptById(this.getView(), pkList.toArray());
                break;
            case "filerec":
                showRecFileForm();
                break;
            case "autoupdateamount":
                showAutoBalance();
                break;
            case "delete":
                String deleteReceiptNo = getView().getPageCache().get("deleteReceiptNo");
                if (EmptyUtil.isNoEmpty(deleteReceiptNo)) {
                    // The brackets are stripped, and the rest is split on commas and trimmed. For
                    // example, "[R1, R2]" becomes "R1, R2", then the set {R1, R2}.
                    Set<String> receiptNos = Arrays.<String>stream(deleteReceiptNo.substring(1, deleteReceiptNo.length() - 1).split(",")).map(String::trim).collect(Collectors.toSet());
                    DynamicObject[] receipts = BusinessDataServiceHelper.load("bei_elecreceipt", "id, receiptno, ismatch, matchtype, detailid", new QFilter[] { new QFilter("receiptno", "in", receiptNos) });
                    if (EmptyUtil.isNoEmpty(receipts)) {
                        for (DynamicObject receipt : receipts) {
                            // Each matching electronic receipt is marked unmatched, and its match
                            // type and detail link are cleared. Then all of them are saved in one
                            // update.
                            receipt.set("ismatch", Boolean.valueOf(false));
                            receipt.set("matchtype", null);
                            receipt.set("detailid", null);
                        }
                        SaveServiceHelper.update(receipts);
                        // The cached numbers are removed only when at least one receipt was found.
                        // If none match, the value stays until the next delete clears it.
                        getView().getPageCache().remove("deleteReceiptNo");
                    }
                }
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String appId = this.getView().getFormShowParameter().getAppId();
        logger.info("appId = " + appId);
        // The buttons for generating payment and receipt bills stay visible only when the list is
        // opened in the CAS app. Any other app id hides all four.
        if (!TmcAppEnum.CAS.getValue().equals(appId)) {
            getView().setVisible(Boolean.FALSE, new String[] { "tblgenpaybill", "tblgenrecbill", "bar_genpay", "bar_genrec" });
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("tblrecfilelog".equals(itemKey)) {
            showRecogFileLog();
        }
    }

    private void showRecFileForm() {
        FormShowParameter showParameter = new FormShowParameter();
        // Opens the file upload form for the bei_transdetail entity as a modal. On close it
        // returns under "tblfilerec", which closedCallBack passes on to showImportProcess.
        showParameter.setFormId("bei_transdetail_file_impl");
        showParameter.setCustomParam("entityName", "bei_transdetail");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "tblfilerec"));
        getView().showForm(showParameter);
    }

    private void showRecogFileLog() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // Exactly one selected row is required. An empty selection and a multiple selection each
        // stop with their own tip.
        if (EmptyUtil.isEmpty(selectedRows)) {
            getView().showTipNotification(ResManager.loadKDString("请勾选离线明细数据。", "TransDetailImportList_2", "tmc-bei-formplugin", new Object[0]));
            return;
        }
        if (selectedRows.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条离线明细数据。", "TransDetailImportList_3", "tmc-bei-formplugin", new Object[0]));
            return;
        }
        DynamicObject detail = QueryServiceHelper.queryOne("bei_betransdetail_imp", "recfile", (new QFilter("id", "=", selectedRows.get(0).getPrimaryKeyValue())).toArray());
        String recFile = detail.getString("recfile");
        // A blank recfile means the row was not imported by file recognition, so there is no log
        // to show.
        if (EmptyUtil.isBlank(recFile)) {
            getView().showTipNotification(ResManager.loadKDString("非文件识别导入的离线明细，无导入日志。", "TransDetailImportList_4", "tmc-bei-formplugin", new Object[0]));
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        // The log list opens in a new main tab, filtered to the log bill whose billno equals the
        // row's recfile value.
        showParameter.getListFilterParameter().setFilter(new QFilter("billno", "=", recFile));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setBillFormId("bei_transdetail_file_log");
        showParameter.setFormId("bos_list");
        getView().showForm(showParameter);
    }

    private void showAutoBalance() {
        FormShowParameter showForm = new FormShowParameter();
        showForm.setFormId("bei_syncautobalance");
        showForm.getOpenStyle().setShowType(ShowType.Modal);
        ControlFilters controlFilters = getControlFilters();
        // Passes the current company filter values, read from the list's control filters, to the
        // balance form as "companyIdList". The form returns under "bei_syncautobalance".
        List<Object> companyIdList = controlFilters.getFilter("company.id");
        showForm.setCustomParam("companyIdList", companyIdList);
        showForm.setCloseCallBack(new CloseCallBack(this, "bei_syncautobalance"));
        getView().showForm(showForm);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if ("tblfilerec".equals(event.getActionId())) {
            // A null return map means the upload form closed without returning files, so no import
            // progress form is opened.
            Map<String, String> returnData = (Map)event.getReturnData();
            if (returnData != null)
                showImportProcess(returnData);
        } else if ("file_process".equals(event.getActionId())) {
            // Only the exact string "success" counts as success and triggers a refresh. Any other
            // return value, including null, shows the failure message.
            if ("success".equals(event.getReturnData())) {
                getView().invokeOperation("refresh");
                getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "TransDetailImportList_5", "tmc-bei-formplugin", new Object[0]), Integer.valueOf(3000));
            } else {
                getView().showErrorNotification(ResManager.loadKDString("导入失败。", "TransDetailImportList_6", "tmc-bei-formplugin", new Object[0]));
            }
        } else if ("bei_syncautobalance".equals(event.getActionId())) {
            Map<String, String> returnData = (Map)event.getReturnData();
            if (returnData != null) {
                String messageStr = returnData.get("message");
                // "message" holds a Base64-serialised list of strings. A non-empty list is shown
                // as a tip, one message per line; an empty one shows the success notice.
                List<String> messageList = (List)SerializationUtils.deSerializeFromBase64(messageStr);
                if (EmptyUtil.isNoEmpty(messageList))
                    getView().showTipNotification(String.join("\n", messageList));
                else
                    getView().showSuccessNotification(ResManager.loadKDString("自动生成余额成功。", "TransDetailImportList_0", "tmc-bei-formplugin", new Object[0]));
            }
        }
    }

    private void showImportProcess(Map<String, String> returnData) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bei_transdetail_file_proc");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Forwards the "data" value returned by the upload form to the progress form. Its close is
        // handled under "file_process".
        showParameter.setCustomParam("data", returnData.get("data"));
        showParameter.setCustomParam("entityName", "bei_transdetail");
        showParameter.setCloseCallBack(new CloseCallBack(this, "file_process"));
        getView().showForm(showParameter);
    }

    private QFilter getOrgUseBankAccountQFilter(){
        QFilter qFilter = null;
        IPageCache cache = this.getPageCache();
        String selectedOrgIdListStr = cache.get("selectedOrgIdList");
        // Returns null when "selectedOrgIdList" is absent or empty, or when its first entry is an
        // empty string. The caller then skips loading accounts.
        if (EmptyUtil.isNotEmpty(selectedOrgIdListStr)) {
            List<Object> selectedOrgIdList = SerializationUtils.fromJsonString(selectedOrgIdListStr, List.class);
            if (EmptyUtil.isNoEmpty(selectedOrgIdList) && !StringUtils.equals(selectedOrgIdList.get(0).toString(), "")) {
                // Blank ids are dropped and the rest are parsed as longs, so any non-numeric entry
                // throws NumberFormatException.
                qFilter = AccountBankHelper.getAccountBankFilterByOrg(
                        selectedOrgIdList.stream().filter(EmptyUtil::isNoEmpty)
                                .map(o -> Long.parseLong(o.toString()))
                                .collect(Collectors.toList())
                );
                // The non-virtual-account condition is ANDed onto the org filter and also reused
                // in the existence check below.
                QFilter notVirtualAcctQFilter = VisibleVirtualAcctHelper.notVirtualAcctQf();
                qFilter.and(notVirtualAcctQFilter);
                String selectedBankIdListStr = cache.get("selectedBankIdList");
                if (EmptyUtil.isNoEmpty(selectedBankIdListStr)) {
                    List<Object> selectedBankIdList = SerializationUtils.fromJsonString(selectedBankIdListStr, List.class);
                    if (EmptyUtil.isNoEmpty(selectedBankIdList)) {
                        List<Long> bankIdList = selectedBankIdList.stream()
                                .filter(EmptyUtil::isNoEmpty)
                                .map(o -> Long.parseLong(o.toString()))
                                .collect(Collectors.toList());
                        // The cached ids are first tried as bank ids. For example, with ids [5]:
                        // if some non-virtual account has bank.id 5, the filter becomes bank.id in
                        // [5]; otherwise it is bank.bank_cate.id in [5].
                        boolean exist = TmcDataServiceHelper.exists("bd_accountbanks",
                                new QFilter[] {
                                        new QFilter("bank.id", "in", bankIdList),
                                        notVirtualAcctQFilter});
                        if (exist){
                            qFilter.and(new QFilter("bank.id", "in", bankIdList));
                        } else{
                            qFilter.and(new QFilter("bank.bank_cate.id", "in", bankIdList));
                        }
                    }
                }
            }
        }
        return qFilter;
    }

}
