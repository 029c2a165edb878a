/*
 * Serves as the list plugin for a receipt workbench over bank transaction details. It opens the
 * bill linked to a clicked row, checks operations before they run, and dispatches each successful
 * operation to a handler. For rule-based and manual bill generation, it drops details that are
 * claim-notified (and, for rules, KD-flagged), tries auto-matching under a fresh operation number,
 * and pushes the unmatched rest through the workbench service. Modal dialogs report back through
 * closedCallBack, keyed by action id, which then refreshes the list. Multi-row results appear in a
 * bos_operationresult form, with the serialized result kept in the page cache under
 * "operationresult".
 */
package kd.tmc.bei.formplugin.workbench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.helper.DetailManualMatchHelper;
import kd.tmc.bei.business.service.factory.WorkBenchServiceFactory;
import kd.tmc.bei.common.enums.TabRecordStatusEnum;
import kd.tmc.bei.common.helper.OperateServiceHelper;
import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fbp.common.enums.MatchBizTypeEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>收款工作台</p>
 */
public class RecWorkbenchList extends AbstractListPlugin {

    /**
     * Used only in the merge callback, to log validation exceptions at info level and to log the
     * serialized dialog data before each merge push.
     */
    private static final Log LOGGER = LogFactory.getLog(RecWorkbenchList.class);

    /**
     * Compared with the "handleBill" value returned by the manual-generation dialog; a match makes
     * auto-matching use MatchBizTypeEnum.TRANSUP instead of REC.
     */
    private static final String UP_BILL = "upbill";

    /**
     * 单据超链接点击事件
     *
     * @param args HyperLinkClickArgs
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only the two received-bill number columns get custom handling below; any other hyperlink
        // keeps the behaviour of the superclass.
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if ("recedbillnumber".equals(fieldName) || "e_recedbillnumber".equals(fieldName)) {
            // 取消默认超链接
            args.setCancel(true);
            // The current row gives two keys: its primary key is the transaction detail id, and
            // its entry key names one row of the detail's recedbillentry collection.
            BillList billList = this.getControl("billlistap");
            ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
            if (selectedRow == null || selectedRow.getPrimaryKeyValue() == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", "RecWorkbenchList_43", "tmc-bei-formplugin", new Object[0]));
                return;
            }
            // 查询选中的数据
            DynamicObject detail = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), "bei_transdetail_cas", "id,claimnoticebillno,recedbillnumber,recedbillentry,e_recedbilltype,e_recedbillid");
            // 判断是否已通知认领
            String claimBillNo = detail.getString("claimnoticebillno");
            // An empty claim-notice number means the detail was never notified for claim. In that
            // case the matching entry row decides which bill type and id to open. When no entry
            // row matches, the code looks for a downstream cas_recbill through BOTP links and,
            // failing that, runs the trackdown operation.
            if (EmptyUtil.isEmpty(claimBillNo)) {
                // 未通知认领，查找当前行对应的入账单据
                DynamicObject recedbill = detail.getDynamicObjectCollection("recedbillentry").stream()
                        .filter(o -> selectedRow.getEntryPrimaryKeyValue().equals(o.getPkValue()))
                        .findFirst().orElse(null);
                // The entry row is found by comparing each entry's pk with the selected entry key,
                // so only the row the user clicked is used even if the detail has several received
                // bills.
                if (recedbill != null) {
                    // 有行数据，打开单据
                    viewBill(recedbill.getString("e_recedbilltype"), recedbill.getLong("e_recedbillid"));
                } else {
                    // 无行数据，跳转下游或溯源
                    DynamicObject recBill = TmcBotpHelper.getTargetBill("bei_transdetail_cas", detail.getPkValue(), "cas_recbill");
                    // getTargetBill is asked for a cas_recbill pushed from this
                    // bei_transdetail_cas record; a non-null result is opened directly instead of
                    // showing the tracking view.
                    if (recBill != null) {
                        viewBill("cas_recbill", recBill.getPkValue());
                    } else {
                        // The option variable botp_track_edit_status is set to "true" before
                        // trackdown runs, so it travels with the tracking operation.
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("botp_track_edit_status", "true");
                        this.getView().invokeOperation("trackdown", option);
                    }
                }
            } else {
                // 已通知认领，查看收款单
                Long recedbillid = detail.getDynamicObjectCollection("recedbillentry").stream()
                        .filter(o -> selectedRow.getEntryPrimaryKeyValue().equals(o.getPkValue()))
                        .filter(o -> "cas_recbill".equals(o.getString("e_recedbilltype")))
                        .map(o -> o.getLong("e_recedbillid"))
                        .findFirst().orElse(0L);
                // For claim-notified details only entry rows of type cas_recbill count, and 0L is
                // the default when none exists. The exists check means a missing or deleted
                // receipt bill opens nothing and shows no message.
                if (QueryServiceHelper.exists("cas_recbill", recedbillid)) {
                    viewBill("cas_recbill", recedbillid);
                }
            }
        }
    }

    /**
     * Opens any bill form by form id and pk in edit status on a new main tab. It serves both the
     * entry's own bill type and cas_recbill.
     */
    private void viewBill(String formId, Object pkValue) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setFormId(formId);
        showParameter.setPkId(pkValue);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }


    /**
     * Runs before every list operation. It sets a batch option, blocks an empty export by selected
     * fields, and for manual matching lets a helper check that all selected rows share one
     * organization.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        FormOperate operate = ((FormOperate) args.getSource());
        // Every operation passing through this list gets the option variable batchop_batchsize set
        // to the string "0" before it executes.
        operate.getOption().setVariableValue("batchop_batchsize", String.valueOf(0));
        BillList list = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();

        // Cancelling the args stops the export from running at all when no row is selected; other
        // operations are not checked here.
        if ("exportlistbyselectfields".equals(operateKey) && selectedRows.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "RecWorkbenchList_14", "tmc-bei-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // The helper receives the args so it can cancel the manual match itself when the selected
        // rows belong to different organizations in bei_intelrec.
        if ("manualmatch".equals(operateKey)) {
            // 校验选中数据是否属于同一组织
            DetailManualMatchHelper.verifySameOrg(selectedRows, "bei_intelrec", this.getView(), args);
        }
    }


    /**
     * Runs after every list operation. On success a switch opens dialogs, starts matching or rule
     * generation, or refreshes the list; on failure only a few keys refresh. manualmatch is
     * handled after both branches whatever the result.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        OperationResult operationResult = args.getOperationResult();

        BillList list = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if (operationResult != null && operationResult.isSuccess()) {
            // 本次操作编号，作为匹配记录的唯一标识
            String thisOpnumber = DB.genGlobalLongId() + "";

            // One list parameter object is shared by the two rule-setting cases; each case sets
            // its own bill form id before showing it.
            ListShowParameter showPara = new ListShowParameter();
            switch (operateKey) {
                case "dohand":
                case "handmerge":
                    // With no selected rows the manual-generation dialog is not opened.
                    if (selectedRows.isEmpty()) {
                        return;
                    }
                    // recordbotn comes from the list page's own data model; when it equals the
                    // ALRECORD status value, generation is refused before any query runs.
                    Object recordbotn = this.getModel().getDataEntity().get("recordbotn");
                    if(TabRecordStatusEnum.ALRECORD.getValue().equals(recordbotn)){
                        this.getView().showTipNotification(ResManager.loadKDString("只有“待确认”状态的交易明细才能进行生单操作。", "RecWorkbenchList_7", "tmc-bei-formplugin", new Object[0]));
                        return;
                    }
                    // 已通知认领或带KD标识的交易明细不允许生单
                    Object[] selectedPks = selectedRows.getPrimaryKeyValues();
                    QFilter qFilter = new QFilter("id", "in", selectedPks);
                    DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_intelrec",
                            "id,claimnoticebillno,billno,company,oppbanknumber,accountbank,kdretflag", qFilter.toArray());
                    if (transDetails != null && transDetails.size() > 0) {
                        for (DynamicObject transDetail : transDetails) {
                            if (!EmptyUtil.isEmpty(transDetail.getString("claimnoticebillno"))) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("交易明细“%s”生单失败，该交易明细已进行通知认领，请取消通知认领再生单。", "PassivePayWorkbenchList_34", "tmc-bei-formplugin", new Object[0]),
                                        transDetail.getString("billno")));
                                return;
                            }
                            if (EmptyUtil.isNotEmpty(transDetail.getString("kdretflag"))) {
                                this.getView().showTipNotification(
                                        ResManager.loadKDString("交易明细（编号：%1$s）操作失败。该交易明细有“KD标识”信息，为银企付款的交易明细，应由系统进行自动匹配，不允许进行按规则生单、手工生单、直接标记已确认、标记为无需确认、通知认领等操作。",
                                                "RecWorkbenchList_46", "tmc-bei-formplugin", new Object[]{transDetail.getString("billno")}));
                                return;
                            }
                        }
                    }
                    // dohand and handmerge open the same cas_recbizinfo form. Only the "call"
                    // parameter and the close-callback id differ, so closedCallBack can tell plain
                    // manual generation from merged generation.
                    String closeCallBackId = "dohand".equals(operateKey) ? "cas_recbizinfo" : "cas_recbizinfomerge";
                    Long companyId = null;
                    String oppBankNumber = null;
                    Long accountBankId = null;
                    // Defaults for the dialog are derived from the selected details. For example,
                    // opposite bank numbers A, A, B give the set {A, B}; its size is 2, so
                    // oppBankNumber becomes "", and the dialog receives multiOppBankNumber true.
                    if (transDetails != null && transDetails.size() > 0) {
                        // 获取生单明细的会计主体
                        List<Long> companyIds = transDetails.stream().map(t -> t.getLong("company")).distinct().collect(Collectors.toList());
                        // The company is passed only when every selected detail has the same one;
                        // with mixed companies recorg stays null.
                        if (companyIds.size() == 1) {
                            companyId = companyIds.get(0);
                        }
                        Set<String> oppBankNumberSet = transDetails.stream().filter(t -> EmptyUtil.isNoEmpty(t.getString("oppbanknumber"))).map(t -> t.getString("oppbanknumber"))
                                .collect(Collectors.toSet());
                        if (EmptyUtil.isNoEmpty(oppBankNumberSet)) {
                            // oppBankNumber stays null when no detail has one, becomes the single
                            // value when all agree, and becomes "" as a marker for several
                            // distinct values.
                            oppBankNumber = oppBankNumberSet.size() == 1 ? oppBankNumberSet.iterator().next() : "";
                        }
                        Set<Long> accountBankIdSet = transDetails.stream().filter(t -> EmptyUtil.isNoEmpty(t.getLong("accountbank"))).map(t -> t.getLong("accountbank")).collect(Collectors.toSet());
                        if (EmptyUtil.isNoEmpty(accountBankIdSet)) {
                            // accountBankId follows the same pattern as the opposite bank number:
                            // null when none is set, the shared id when all agree, and 0L as the
                            // marker for several distinct banks.
                            accountBankId = accountBankIdSet.size() == 1 ? accountBankIdSet.iterator().next() : 0L;
                        }
                    }
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setCustomParam("call", closeCallBackId);
                    fsp.setCustomParam("recorg", companyId);
                    // The multiOppBankNumber flag is computed only from the "" marker set above.
                    fsp.setCustomParam("multiOppBankNumber", StringUtils.equals(oppBankNumber, ""));
                    fsp.setCustomParam("oppBankNumber", oppBankNumber);
                    // The null test comes first because comparing a null Long with 0L would unbox
                    // it and throw; true means the details span several account banks.
                    fsp.setCustomParam("multiAccountBankId", accountBankId != null && accountBankId == 0L);
                    fsp.setCustomParam("accountBankId", accountBankId);
                    // 打开手工生单对话框
                    fsp.setFormId("cas_recbizinfo");
                    CloseCallBack callBack = new CloseCallBack(this, closeCallBackId);
                    fsp.setCloseCallBack(callBack);
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(fsp);
                    break;
                // Auto-matching runs only after the automatch operation itself succeeded;
                // matchEnter does its own filtering and opens the result dialog.
                case "automatch":
                    // 自动匹配
                    matchEnter(selectedRows, thisOpnumber);
                    break;
                // The cancellation is already done by the operation; this step only refreshes and
                // confirms.
                case "cancelmatch":
                    // 取消匹配
                    cancelMatch();
                    break;
                case "matchrulesetting":
                    // 匹配规则设置
                    showPara.setBillFormId("cas_smartmatch");
                    showPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showPara);
                    break;
                case "rulesetting":
                    // 到账规则设置
                    showPara.setBillFormId("cas_recpayrule");
                    showPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showPara);
                    break;
                // These operations need no follow-up beyond reloading the list rows.
                case "marknoconfirm":
                case "recered":
                case "cancelmark":
                case "matchrule":
                    refresh();
                    break;
                // Rule-based generation reuses this operation's number so that match records and
                // generated bills share one identifier.
                case "dorule":
                    // 按规则生单
                    ruleEnter(selectedRows, thisOpnumber);
                    break;
                // After a successful cancelgen the list is refreshed before the success
                // notification is shown.
                case "cancelgen":
                    refreshList();

                    this.getView().showSuccessNotification(ResManager.loadKDString("取消生单成功。", "RecWorkbenchList_11", "tmc-bei-formplugin", new Object[0]));
                    break;
                default:
                    break;
            }
        } else {
            // When an operation fails or returns no result, only these four keys refresh the list;
            // every other failure leaves it as it is.
            switch (operateKey) {
                case "dorule":
                case "matchrule":
                case "cancelmatch":
                case "cancelrecered":
                    refresh();
                    break;
                default:
                    break;
            }
        }
        // Manual matching is handed off whatever the result. The helper gets the list entity id
        // and the fields company, accountbank and currency for matching, and its confirmation
        // returns through confirmCallBack.
        if ("manualmatch".equals(operateKey)) {
            // 手工匹配
            DetailManualMatchHelper.bizBillMatchDetail(this.getView(), args, selectedRows, this, list.getEntityId(), "company,accountbank,currency");
        }
    }


    /**
     * Opens a modal form whose "call" parameter and close-callback id both equal callBackBtn, so
     * its return data reaches closedCallBack under that action id.
     */
    public void showForm(String formId, String callBackBtn) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setCustomParam("call", callBackBtn);
        fsp.setFormId(formId);
        CloseCallBack callBack = new CloseCallBack(this, callBackBtn);
        fsp.setCloseCallBack(callBack);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }

    /**
     * Invokes the list's refresh operation; ruleEnter and closedCallBack reload rows through this
     * method.
     */
    private void refreshList() {
        this.getView().invokeOperation("refresh");
    }

    private void confirmEnter(ListSelectedRowCollection selectedRows, String thisOpnumber) {
    }

    /**
     * 取消匹配
     */
    private void cancelMatch() {
        // The list is refreshed first, so the success message appears over the updated rows.
        refresh();
        this.getView().showSuccessNotification(ResManager.loadKDString("取消匹配成功。", "RecWorkbenchList_16", "tmc-bei-formplugin", new Object[0]));
    }

    /**
     * 刷新列表数据
     */
    protected void refresh() {
        // Same refresh operation as refreshList, but protected, so subclasses can override it; the
        // after-operation cases use this one.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 自动匹配入口
     *
     * @param selectedRows 选中的收款交易明细
     * @param thisOpnumber 本次操作编号
     */
    private void matchEnter(ListSelectedRowCollection selectedRows, String thisOpnumber) {
        // An empty selection returns silently; the status check below then refuses generation on
        // the already-recorded tab.
        if (selectedRows.isEmpty()) {
            return;
        }
        Object recordbotn = this.getModel().getDataEntity().get("recordbotn");
        if (TabRecordStatusEnum.ALRECORD.getValue().equals(recordbotn)) {
            this.getView().showTipNotification(ResManager.loadKDString("只有“待确认”状态的交易明细才能进行生单操作。", "RecWorkbenchList_17", "tmc-bei-formplugin", new Object[0]));
            return;
        }
        // 移除已经通知认领的交易明细
        DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_intelrec", "id,claimnoticebillno",
                new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
        if (transDetails != null && transDetails.size() > 0) {
            for (DynamicObject transDetail : transDetails) {
                if (!EmptyUtil.isEmpty(transDetail.getString("claimnoticebillno"))) {
                    // 直接移除明细
                    selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.get("id")));
                }
            }
        }
        // When every selected detail was claim-notified, nothing is left to match and only a tip
        // is shown.
        if (EmptyUtil.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的所有数据都已进行通知认领，请取消通知认领后再执行操作。", "RecWorkbenchList_41", "tmc-bei-formplugin", new Object[0]));
            return;
        }

        Object[] selectedPks = new Object[selectedRows.size()];
        for (int i = 0; i < selectedRows.size(); i++) {
            ListSelectedRow row = selectedRows.get(i);
            selectedPks[i] = row.getPrimaryKeyValue();
        }

        // 智能匹配
        boolean isHasMatch = AutoMatchHelper.autoMatch(selectedRows, Arrays.asList(MatchBizTypeEnum.TRANSUP, MatchBizTypeEnum.REC, MatchBizTypeEnum.PAY, MatchBizTypeEnum.EXCHANGE), thisOpnumber, "rec");
        if (!isHasMatch) {
            this.getView().showTipNotification(ResManager.loadKDString("无自动匹配结果。可能是未配置自动匹配规则，或根据规则未匹配到业务单据。", "RecWorkbenchList_18", "tmc-bei-formplugin", new Object[0]));
            return;
        }
        // The cas_automatchresult dialog receives the operation number and the filtered row count
        // as a string. closedCallBack has no branch for this action id, so closing it only
        // triggers the final list refresh.
        FormShowParameter fsp = new FormShowParameter();
        // 匹配结果信息录入窗口
        fsp.setFormId("cas_automatchresult");
        fsp.setCustomParam("thisOpnumber", thisOpnumber);
        fsp.setCustomParam("selectedSize", selectedRows.size() + "");
        CloseCallBack callBack = new CloseCallBack(this, "cas_automatchresult");
        fsp.setCloseCallBack(callBack);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }

    /**
     * 按规则生单入口
     *
     * @param selectedRows 选中的收款交易明细
     * @param thisOpnumber 本次操作编号
     */
    private void ruleEnter(ListSelectedRowCollection selectedRows, String thisOpnumber) {
        // An empty selection returns without a message, as in matchEnter.
        if (selectedRows.isEmpty()) {
            return;
        }
        //只有“待确认”状态的交易明细才能进行生单操作。
        Object recordbotn = this.getModel().getDataEntity().get("recordbotn");
        if(TabRecordStatusEnum.ALRECORD.getValue().equals(recordbotn)){
            this.getView().showTipNotification(ResManager.loadKDString("只有“待确认”状态的交易明细才能进行按规则生单操作。", "RecWorkbenchList_19", "tmc-bei-formplugin", new Object[0]));
            return;
        }
        // This result collects errors from three sources: the pre-filter, failed mutex requests
        // and the workbench service. It is reported once at the end.
        OperationResult result = new OperationResult();
        //总条数
        int selectedRowCount = selectedRows.getPrimaryKeyValues().length;
        Object[] selectedPks = selectedRows.getPrimaryKeyValues();
        //选中条数
        int selectCount = selectedRows.size();
        // 已通知认领或带KD标识的交易明细不允许生单
        DynamicObject[] transDetails = BusinessDataServiceHelper.load(selectedPks,
                EntityMetadataCache.getDataEntityType("bei_intelrec"));
        if (transDetails != null && transDetails.length > 0) {
            for (DynamicObject transDetail : transDetails) {
                // A detail that is both claim-notified and KD-flagged gets two error entries; the
                // second removeIf then finds nothing left to remove.
                if (!EmptyUtil.isEmpty(transDetail.getString("claimnoticebillno"))) {
                    result.addErrorInfo(getOperateErrorInfo(transDetail.getPkValue(),
                            String.format(ResManager.loadKDString("交易明细“%s”生单失败，该交易明细已进行通知认领，请取消通知认领再生单。", "RecWorkbenchList_38", "tmc-bei-formplugin", new Object[0]),
                                    transDetail.getString("billno"))));
                    // 直接移除明细
                    selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.getPkValue()));
                }
                if (EmptyUtil.isNotEmpty(transDetail.getString("kdretflag"))) {
                    result.addErrorInfo(getOperateErrorInfo(transDetail.getPkValue(),
                            ResManager.loadKDString("交易明细（编号：%1$s）操作失败。该交易明细有“KD标识”信息，为银企付款的交易明细，应由系统进行自动匹配，不允许进行按规则生单、手工生单、直接标记已确认、标记为无需确认、通知认领等操作。",
                                    "RecWorkbenchList_46", "tmc-bei-formplugin", new Object[]{transDetail.getString("billno")})));
                    // 直接移除明细
                    selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.getPkValue()));
                }
            }
        }
        //选中为1调出错误信息
        if (EmptyUtil.isEmpty(selectedRows)) {
            // When filtering removed every row: a single selection shows its first error as a tip,
            // while several selections open the result form with selectCount as the bill count.
            // For example, three claim-notified rows give "3 bills, 0 succeeded, 3 failed".
            if (selectCount == 1) {
                List<OperateErrorInfo> allErrorInfo = result.getAllErrorInfo();
                //调出错误信息
                this.getView().showTipNotification(allErrorInfo.get(0).getMessage());
            } else {
                result.setBillCount(selectCount);
                this.showOperationResultMulti(result, "", false);
            }
            return;
        }
        // The pks are recomputed from the filtered rows, so removed details are neither matched
        // nor generated.
        selectedPks = selectedRows.getPrimaryKeyValues();
        // 智能匹配
        boolean isHasMatch = AutoMatchHelper.autoMatch(selectedRows, Arrays.asList(MatchBizTypeEnum.REC, MatchBizTypeEnum.TRANSUP), thisOpnumber, "rec");
        OperateOption option = OperateOption.create();
        // The operation number travels to the workbench service through the option variable
        // "opnumber".
        option.setVariableValue("opnumber", thisOpnumber);
        // With no match, every remaining detail goes straight to rule generation, protected by a
        // per-detail mutex.
        if (!isHasMatch) {
            // 申请互斥锁，过滤已经被锁的单据
            List<OperateErrorInfo> errors = new ArrayList<>();
            List<String> idList = Arrays.stream(selectedPks).map(String::valueOf).collect(Collectors.toList());

            // batchRequest asks for the "dorule_mutex" lock on each id; getRequestResultList
            // returns the ids that got their lock and adds an error to the list for each id that
            // did not.
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, "bei_intelrec", "dorule_mutex");
            List<String> requestIds = MutexServiceHelper.getRequestResultList(idList, errors, request);

            // The finally block releases only the ids that were actually locked, even when the
            // service call throws.
            try {
                // 给未获取到互斥锁的数据添加异常信息
                if (!errors.isEmpty()) {
                    for (OperateErrorInfo error : errors) {
                        result.addErrorInfo(error);
                    }
                }
                // 按规则生单
                WorkBenchServiceFactory.getWorkBenchService().execute(requestIds.toArray(), "bei_intelrec", result, option, "", "rule");
            } finally {
                // 释放已获取的互斥锁
                if (requestIds.size() > 0) {
                    MutexServiceHelper.batchRelease(requestIds, "bei_intelrec", "dorule_mutex");
                }
            }

            // On any error the result form shows the original selection count. The list is
            // refreshed unless every bill failed: for example, five selected with two errors
            // refreshes, while two selected with two errors does not.
            if (result.getAllErrorOrValidateInfo().size() > 0) {
                // 显示错误信息
                result.setBillCount(selectedRowCount);
                showOperationResultMulti(result, ResManager.loadKDString("生单", "RecWorkbenchList_37", "tmc-bei-formplugin", new Object[0]), false);
                if ((result.getBillCount() != result.getAllErrorInfo().size())) {
                    refreshList();
                }
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("按规则生单成功。", "RecWorkbenchList_20", "tmc-bei-formplugin", new Object[0]));
                refreshList();
            }
        } else {

            // cas_autocalresult records saved by autoMatch carry thisOpnumber as their number.
            // Querying with entryentity.billid returns one row per entry, and each entry holds a
            // matched detail id.
            QFilter numberFilter = new QFilter("number", "=", thisOpnumber);
            DynamicObjectCollection automatchresultsaves = QueryServiceHelper.query("cas_autocalresult","id,name,entryentity.billid",numberFilter.toArray());
            Set<Long> successDetailIds = new HashSet<>(automatchresultsaves.size());
            Set<Object> remainDetailIds = new HashSet<>();
            for (DynamicObject automatchresultsave : automatchresultsaves) {
                Long billid = Long.valueOf(automatchresultsave.getString("entryentity.billid"));
                successDetailIds.add(billid);
            }
            // 剩下的数据进行生单操作
            for (Object selectedPk : selectedPks) {
                if (!successDetailIds.contains(selectedPk)) {
                    remainDetailIds.add(selectedPk);
                }
            }
            FormShowParameter fsp = new FormShowParameter();
            // Only unmatched details are generated here; matched ones wait for confirmation in the
            // cas_enterconfirm dialog.
            if (remainDetailIds.size() > 0) {
                WorkBenchServiceFactory.getWorkBenchService().execute(remainDetailIds.toArray(), "bei_intelrec", result, option, "", "rule");
            }
            boolean isRefresh = false;
            // isHasMatch true makes the title include a pending count, calculated as total minus
            // successes minus errors: for example 10, 4 and 2 give 4 awaiting confirmation.
            if (result.getAllErrorOrValidateInfo().size() > 0) {
                result.setBillCount(selectedRowCount);
                showOperationResultMulti(result, ResManager.loadKDString("生单", "RecWorkbenchList_37", "tmc-bei-formplugin", new Object[0]), true);
                if ((result.getBillCount() != result.getAllErrorInfo().size())) {
                    refreshList();
                    isRefresh = true;
                }
            }
            // The isRefresh flag keeps successful generation from refreshing the list a second
            // time when the error branch has already done so.
            if (!isRefresh && result.getSuccessPkIds().size() > 0) {
                refreshList();
            }
            // 收款确认窗口
            fsp.setFormId("cas_enterconfirm");
            fsp.setCustomParam("opflag", "rule");
            fsp.setCustomParam("thisOpnumber", thisOpnumber);
            fsp.setCustomParam("selectedSize", selectedRows.size() + "");
            fsp.setCustomParam("successIds", result.getSuccessPkIds().size() + "");
            fsp.setCustomParam("failIds", result.getAllErrorInfo().size() + "");
            CloseCallBack callBack = new CloseCallBack(this, "cas_enterconfirm");
            fsp.setCloseCallBack(callBack);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }
    }


    private void receredOp(String opName, DynamicObject[] transdetails, DynamicObjectType type) {

    }

    /**
     * Receives dialog results by action id. cas_recbizinfo runs manual generation and
     * cas_recbizinfomerge runs merged generation. cas_enterconfirm, confirm and reccallback only
     * show notifications. Each path except the early return in the merge branch ends with a list
     * refresh and a timing summary.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent args) {
        super.closedCallBack(args);
        String actionId = args.getActionId();
        //性能打点
        StopWatchWithSummary watch = StopWatchWithSummary.createUnstarted();
        watch.start(ResManager.loadKDString("closedCallBack - 665", "CompareUnitResultCalcModel_0", "tmc-fbp-common", new Object[0]));
        if (StringUtils.equals(actionId, "cas_recbizinfo")) {
            watch.nextStep(ResManager.loadKDString("手工入账 - 669", "CompareUnitResultCalcModel_0", "tmc-fbp-common", new Object[0]));
            // The return data is cast to HashMap; when it is empty, for example because the dialog
            // was closed without confirming, this branch does nothing beyond the final refresh.
            Map returnData = (HashMap) args.getReturnData();
            if (!EmptyUtil.isEmpty(returnData)) {
                OperationResult result = new OperationResult();
                BillList list = this.getControl("billlistap");
                // The selection is read again from the list control when the dialog closes,
                // because the callback gets no rows from the dialog.
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
                //总条数
                result.setBillCount(selectedRows.getPrimaryKeyValues().length);
                watch.nextStep(ResManager.loadKDString("全量查询选中列表数据 -676 ","CompareUnitResultCalcModel_1", "tmc-fbp-common", new Object[0]));
                // Claim-notified details are recorded as errors and removed from the selection;
                // only the claim-notice number is checked in this callback.
                DynamicObject[] transDetails = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
                watch.nextStep(ResManager.loadKDString("通知认领判断 -679 ","CompareUnitResultCalcModel_1", "tmc-fbp-common", new Object[0]));
                if (transDetails != null && transDetails.length > 0) {
                    for (DynamicObject transDetail : transDetails) {
                        if (!EmptyUtil.isEmpty(transDetail.getString("claimnoticebillno"))) {
                            result.addErrorInfo(getOperateErrorInfo(transDetail.getPkValue(),
                                    String.format(ResManager.loadKDString("交易明细“%s”生单失败，该交易明细已进行通知认领，请取消通知认领再生单。", "RecWorkbenchList_38", "tmc-bei-formplugin", new Object[0]),
                                            transDetail.getString("billno"))));
                            // 直接移除明细
                            selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.getPkValue()));
                        }
                    }
                }
                Object[] selectedPks = selectedRows.getPrimaryKeyValues();
                OperateOption operateOption = OperateOption.create();

                // 序列化返回数据
                String returnDataStr = SerializationUtils.toJsonString(returnData);
                operateOption.setVariableValue("returnDataByOpHand", returnDataStr);
                // 本次操作编号，作为匹配记录的唯一标识
                String thisOpnumber = DB.genGlobalLongId() + "";
                operateOption.setVariableValue("opnumber", thisOpnumber);
                watch.nextStep(ResManager.loadKDString("智能匹配操作结束 -701 ","CompareUnitResultCalcModel_1", "tmc-fbp-common", new Object[0]));
                // 如果可以匹配上，不直接调用手工入账操作，而是调用匹配操作
                // 如果没有匹配上，就会走手工入账，入账方式，以参数入账单类型为准
                String handleBill = (String) returnData.get("handleBill");
                boolean isHasMatch = true;
                if (UP_BILL.equals(handleBill)) {
                    isHasMatch = AutoMatchHelper.autoMatch(selectedRows, MatchBizTypeEnum.TRANSUP, thisOpnumber, "rec");
                } else {
                    isHasMatch = AutoMatchHelper.autoMatch(selectedRows, MatchBizTypeEnum.REC, thisOpnumber, "rec");
                }
                // With no match, every filtered detail goes straight to manual generation in
                // "hand" mode under the new operation number.
                if (!isHasMatch) {
                    watch.nextStep(ResManager.loadKDString("手工入账下推并保存 -712 ","CompareUnitResultCalcModel_1", "tmc-fbp-common", new Object[0]));
                    WorkBenchServiceFactory.getWorkBenchService().execute(selectedPks, "bei_intelrec", result, operateOption, handleBill, "hand");
                    if (result.getAllErrorOrValidateInfo().size() > 0) {
                        showOperationResultMulti(result, ResManager.loadKDString("生单", "RecWorkbenchList_37", "tmc-bei-formplugin", new Object[0]), false);
                    } else {
                        this.getView().showSuccessNotification(ResManager.loadKDString("手工生单已成功。", "RecWorkbenchList_21", "tmc-bei-formplugin", new Object[0]));
                    }
                } else {
                    // The match records are loaded as full entities here, and only the first entry
                    // of each record supplies a matched detail id.
                    QFilter numberFilter = new QFilter("number", "=", thisOpnumber);
                    DynamicObject[] automatchresultsaves = BusinessDataServiceHelper.load("cas_autocalresult", "id,name,entryentity,entryentity.billid",
                            new QFilter[]{numberFilter});

                    Set<Object> remainDetailIds = new HashSet<>();
                    Set<Object> successDetailIds = new HashSet<>(automatchresultsaves.length);
                    for (DynamicObject automatchresultsave : automatchresultsaves) {
                        DynamicObjectCollection entryentity = automatchresultsave.getDynamicObjectCollection("entryentity");
                        Long billid = Long.valueOf(entryentity.get(0).getString("billid"));
                        successDetailIds.add(billid);
                    }
                    // 剩下的数据进行生单操作
                    for (Object object : selectedPks) {
                        if (!successDetailIds.contains(object)) {
                            remainDetailIds.add(object);
                        }
                    }

                    FormShowParameter fsp = new FormShowParameter();
                    watch.nextStep(ResManager.loadKDString("手工入账下推并保存 -757 ","CompareUnitResultCalcModel_1", "tmc-fbp-common", new Object[0]));
                    if (remainDetailIds.size() > 0) {
                        WorkBenchServiceFactory.getWorkBenchService().execute(remainDetailIds.toArray(), "bei_intelrec", result, operateOption, handleBill, "hand");
                    }
                    // The result form is shown with the pending count only when errors exist;
                    // success alone goes straight to the confirmation dialog.
                    if (result.getAllErrorOrValidateInfo().size() > 0) {
                        result.setBillCount(selectedPks.length);
                        showOperationResultMulti(result, ResManager.loadKDString("生单", "RecWorkbenchList_37", "tmc-bei-formplugin", new Object[0]), true);
                    }
                    // The confirmation dialog is told it came from manual generation, through
                    // "opflag" hand, and receives the original dialog data so it can finish the
                    // matched details in the same way.
                    fsp.setFormId("cas_enterconfirm");
                    fsp.setCustomParam("opflag", "hand");
                    fsp.setCustomParam("handparam", returnDataStr);
                    fsp.setCustomParam("thisOpnumber", thisOpnumber);
                    fsp.setCustomParam("selectedSize", selectedRows.size() + "");
                    fsp.setCustomParam("successIds", result.getSuccessPkIds().size() + "");
                    fsp.setCustomParam("failIds", result.getAllErrorInfo().size() + "");
                    CloseCallBack callBack = new CloseCallBack(this, "cas_enterconfirm");// 参数：插件类,回调标识;
                    fsp.setCloseCallBack(callBack);
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(fsp);
                }
            }
        }

        //合并生单回调
        if (StringUtils.equals(actionId, "cas_recbizinfomerge")) {

            // An empty return data exits the whole method here, so this path skips both the final
            // list refresh and the stopwatch summary.
            Map returnDataMapmerge = (HashMap) args.getReturnData();
            if (EmptyUtil.isEmpty(returnDataMapmerge)) {
                return;
            }
            BillList listmerge = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = listmerge.getSelectedRows();
            OperationResult result = new OperationResult();
            watch.nextStep(ResManager.loadKDString("通知认领校验 - 800", "CompareUnitResultCalcModel_0", "tmc-fbp-common", new Object[0]));
            //校验,含通知认领的流水不能生单
            try {
                //总条数
                result.setBillCount(selectedRows.getPrimaryKeyValues().length);
                DynamicObject[] transDetails = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
                if (transDetails != null && transDetails.length > 0) {
                    for (DynamicObject transDetail : transDetails) {
                        if (!EmptyUtil.isEmpty(transDetail.getString("claimnoticebillno"))) {
                            result.addErrorInfo(getOperateErrorInfo(transDetail.getPkValue(),
                                    String.format(ResManager.loadKDString("交易明细“%s”生单失败，该交易明细已进行通知认领，请取消通知认领再生单。", "RecWorkbenchList_38","tmc-bei-formplugin", new Object[0]),
                                            transDetail.getString("billno"))));
                            // 直接移除明细
                            selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.getPkValue()));
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.info(e.getMessage());
            }
            watch.nextStep(ResManager.loadKDString("合并入账1 - 820", "CompareUnitResultCalcModel_0", "tmc-fbp-common", new Object[0]));
            // The merge works on the pks left after claim-notified rows were removed.
            Object[] selectedPksmerge = selectedRows.getPrimaryKeyValues();
            OperateOption operateOptionmerge = OperateOption.create();

            // 序列化返回数据
            String returnDataStrmerge = SerializationUtils.toJsonString(returnDataMapmerge);
            // The merge dialog's data reaches pushandsavemerge through the option variable
            // "returnDataByOpHandMerge", together with the operation number.
            operateOptionmerge.setVariableValue("returnDataByOpHandMerge", returnDataStrmerge);
            // 本次操作编号，作为匹配记录的唯一标识
            String thisOpnumber = DB.genGlobalLongId() + "";
            operateOptionmerge.setVariableValue("opnumber", thisOpnumber);
            // The grouping comes from the group-by policy of the conversion rule loaded by this
            // fixed id. When the rule or its policy is empty, groupMap stays empty and no
            // pushandsavemerge call runs.
            ConvertRuleElement convertRuleElement = ConvertMetaServiceHelper.loadRule("1216457805070901248");
            HashMap<Object, List<Long>> groupMap = new HashMap<>();

            //按转换规则的分组字段对选中数据分组
            if (!EmptyUtil.isEmpty(convertRuleElement) && !EmptyUtil.isEmpty(convertRuleElement.getGroupByPolicy())) {

                String groupByField = convertRuleElement.getGroupByPolicy().getGroupByField();

                // A blank group-by field puts every selected pk into one group under the key
                // "only"; the pks are cast to Long.
                if ((EmptyUtil.isEmpty(groupByField) || "".equals(groupByField))) {
                    //groupByField为空 默认一组
                    List<Long> pkList = Arrays.stream(selectedPksmerge).map(o -> (Long) o).collect(Collectors.toList());
                    groupMap.put("only", pkList);
                } else {
                    //分组,对选中数据进行根据groupby字段分组
                    DynamicObject[] details = BusinessDataServiceHelper.load("bei_intelrec", "id," + groupByField,
                            new QFilter[]{new QFilter("id", "in", selectedPksmerge)});
                    // The group key joins the detail's values for each group-by field with no
                    // separator, using "" for empty values. For example, fields "company,currency"
                    // with values 100 and 1 give the key "1001".
                    String[] split = groupByField.split(",");
                    for (DynamicObject detail : details) {
                        StringBuilder groupKey = null;
                        //这里是每一条数据
                        for (String fieldName : split) {
                            Object fieldValue = detail.get(fieldName);
                            if (groupKey == null) {
                                groupKey = new StringBuilder(EmptyUtil.isEmpty(fieldValue) ? "" : fieldValue.toString());
                            } else {
                                groupKey.append(EmptyUtil.isEmpty(fieldValue) ? "" : fieldValue.toString());
                            }
                        }
                        if (groupKey == null) {
                            continue;
                        }
                        // The list for a key is fetched or created and then stored again, so
                        // details with equal keys end up in the same merge group.
                        List<Long> groupList = groupMap.get(groupKey.toString());
                        if (EmptyUtil.isEmpty(groupList)) {
                            groupList = new ArrayList<>();
                        }
                        groupList.add(((Long) detail.getPkValue()));
                        groupMap.put(groupKey.toString(), groupList);
                    }
                }
            }

            watch.nextStep(ResManager.loadKDString("合并入账2 - 820", "CompareUnitResultCalcModel_0", "tmc-fbp-common", new Object[0]));
            // Each group is pushed and saved separately, and all groups share one option, so they
            // share one operation number and one set of dialog data.
            for (Map.Entry<Object, List<Long>> objectListEntry : groupMap.entrySet()) {
                try {
                    LOGGER.info("收款入账中心传入参数：{}",returnDataStrmerge);
                    OperationResult mergeResult = OperateServiceHelper.execOperate("pushandsavemerge", "bei_intelrec", objectListEntry.getValue().toArray(), operateOptionmerge);
                    // Success pks from every group are collected into one result. An exception in
                    // one group becomes an error without a pk, and the remaining groups still run.
                    result.setSuccess(true);
                    List<Object> successPkIds = result.getSuccessPkIds();
                    if (result.getSuccessPkIds() != null) {
                        successPkIds.addAll(mergeResult.getSuccessPkIds());
                    }
                    result.setSuccessPkIds(successPkIds);
                } catch (Exception ee) {
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setMessage(ee.getMessage());
                    result.addErrorInfo(operateErrorInfo);
                }
            }
            // Any error opens the result form using the bill count set before filtering; otherwise
            // a single merge success message is shown.
            if (result.getAllErrorOrValidateInfo().size() > 0) {
                showOperationResultMulti(result, ResManager.loadKDString("生单", "PassivePayWorkbenchList_30", "tmc-bei-formplugin", new Object[0]), false);
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("手工合并生单成功。", "PassivePayWorkbenchList_33", "tmc-bei-formplugin", new Object[0]));
            }
        }
        if (StringUtils.equals(actionId, "cas_enterconfirm")) {
            // 入账确认
            watch.nextStep(ResManager.loadKDString("入账确认 - 904", "CompareUnitResultCalcModel_0", "tmc-fbp-common", new Object[0]));
            Object returnData = args.getReturnData();
            if (!EmptyUtil.isEmpty(returnData)) {
                // A non-empty successPkIds value from the confirmation dialog triggers a success
                // notification that stays for 4000 ms.
                Object successPkIds = ((HashMap) returnData).get("successPkIds");
                if (!EmptyUtil.isEmpty(successPkIds)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("生单成功。已对剩余记录生成收款单。", "RecWorkbenchList_22", "tmc-bei-formplugin", new Object[0]), 4000);
                }

                Object operateResult = ((HashMap) returnData).get("operateResultMap");
                if (!EmptyUtil.isEmpty(operateResult)) {
                    Map<String, Object> operateResultMap = (Map<String, Object>) operateResult;
                    List<String> allErrorInfoList = (List<String>) operateResultMap.get("allErrorInfoList");
                    // totalCount and successCount are cast straight to int, so the dialog must
                    // return them as Integers; for example 5 and 3 give "5 bills, 3 succeeded, 2
                    // failed".
                    int totalCount = (int) operateResultMap.get("totalCount");
                    int successCount = (int) operateResultMap.get("successCount");
                    String title = String.format(ResManager.loadKDString("共%1$s张单据，已成功生单%2$s张，生单失败%3$s张。", "RecWorkbenchList_23", "tmc-bei-formplugin", new Object[0]),
                            totalCount, successCount, totalCount - successCount);
                    StringBuilder detailInfo = new StringBuilder();
                    // Error strings are joined with no separator and shown as the detail text
                    // under the summary title.
                    for (String allErrorInfo : allErrorInfoList) {
                        detailInfo.append(allErrorInfo);
                    }
                    this.getView().showMessage(title, detailInfo.toString(), MessageTypes.Default);
                }
            }
        } else if (StringUtils.equals(actionId, "confirm")) {
            // 操作确认
            watch.nextStep(ResManager.loadKDString("操作确认 - 932", "CompareUnitResultCalcModel_0", "tmc-fbp-common", new Object[0]));
            // The "confirm" action only shows a 3000 ms success notification when the dialog
            // returns success pks.
            Object returnData = args.getReturnData();
            if (!EmptyUtil.isEmpty(returnData)) {
                Object successPkIds = ((HashMap) returnData).get("successPkIds");
                if (!EmptyUtil.isEmpty(successPkIds)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("生单成功。已确认剩余记录已生单。", "RecWorkbenchList_24", "tmc-bei-formplugin", new Object[0]), 3000);
                }
            }
        } else if (StringUtils.equals(actionId, "reccallback")) {
            // The "reccallback" action only shows a 4000 ms notification when the returned "flag"
            // value is not empty.
            Object returnDatalink = args.getReturnData();
            if (!EmptyUtil.isEmpty(returnDatalink)) {
                Object linkFlag = ((HashMap) returnDatalink).get("flag");
                if (!EmptyUtil.isEmpty(linkFlag)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("手工关联生单成功。", "PassivePayWorkbenchPlugin_17", "tmc-bei-formplugin", new Object[0]), 4000);
                }
            }
        }
        // The list is reloaded after every dialog, including the auto-match result dialog, which
        // has no branch of its own.
        refreshList();
        watch.stop();
        watch.printSummary();
    }

    private void showOperationResultMulti(OperationResult operationResult, String operateName, boolean isHasMatch) {
        // Builds the modal bos_operationresult form. The whole result is serialized with complex
        // properties into this page's cache under "operationresult", while the title, bill-number
        // map and error HTML are passed as custom parameters.
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);

        parameters.setCustomParam("operateName", operateName);
        HashMap pkNumbers = new HashMap(16);
        // The bill-number map is filled only when at least one pk succeeded and the result carries
        // bill numbers.
        if (operationResult.getSuccessPkIds() != null && !operationResult.getSuccessPkIds().isEmpty() && !operationResult.getBillNos().isEmpty()) {
            pkNumbers.putAll(operationResult.getBillNos());
        }

        parameters.setCustomParam("pkNumbers", pkNumbers);
        IPageCache pageCache = this.getPageCache();
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        String serialResult = DataEntitySerializer.serializerToString(operationResult, option);
        pageCache.put("operationresult", serialResult);

        // The failure count differs by mode. Without match, failures are the bill count minus
        // successes, so filtered-out rows count as failures: 5 and 3 give 2. With match, failures
        // are the error count and the remainder is pending.
        int totalCount = operationResult.getBillCount();
        int successCount = operationResult.getSuccessPkIds().size();
        int errorCount = operationResult.getAllErrorInfo().size();


        String title = "";
        if (!isHasMatch) {
            title = String.format(ResManager.loadKDString("共%1$s张单据，成功%2$s张，失败%3$s张。", "RecWorkbenchList_25", "tmc-bei-formplugin", new Object[0]),
                    operationResult.getBillCount(), successCount,
                    operationResult.getBillCount() - successCount);
        } else {
            title = String.format(ResManager.loadKDString("共%1$s张单据，成功%2$s张，失败%3$s张，待生单确认%4$s张。", "RecWorkbenchList_26", "tmc-bei-formplugin", new Object[0]),
                    totalCount, successCount, errorCount, totalCount - successCount - errorCount);
        }
        parameters.setCustomParam("title", title);
        StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        // At most the first five messages are rendered; hasMore tells the form when more errors
        // exist than were shown.
        int count = 0;
        int len = errorInfos.size();
        for (int i = 0; i < 5 && i < len; i++) {
            IOperateInfo errorItem = errorInfos.get(i);
            if (EmptyUtil.isNoEmpty(errorItem) && EmptyUtil.isNoEmpty(errorItem.getMessage())) {

                String lowerCaseMsg = errorItem.getMessage().toLowerCase();
                //对合并生单超过字段长度的字段进行打印引导语
                if (count == 0 && (lowerCaseMsg.contains("data too long for column 'fbankcheckflag'") ||
                                lowerCaseMsg.contains("value too long for"))) {
                    buf.append(String.format(ResManager.loadKDString("本次生单成功%1$s笔明细，失败%2$s笔，失败原因为合并生成的目标单据【对账标识码】字段过长，最大长度为1024，请减少需合并生单的交易明细数量。", "RecWorkbenchList_45", "tmc-bei-formplugin", new Object[0]),
                            successCount, operationResult.getBillCount() - successCount)).append("<br/>");
                    count++;
                } else if (!lowerCaseMsg.contains ("data too long for column 'fbankcheckflag'")) {
                    buf.append(errorInfos.get(i).getMessage()).append("<br/>");
                }
            }
        }
        parameters.setCustomParam("hasMore", errorInfos.size() > 5);
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        this.getView().showForm(parameters);
    }

    public OperateErrorInfo getOperateErrorInfo(Object pk, String msg) {
        // Builds an Error-level entry tied to one detail pk; the claim-notice and KD-flag
        // pre-filters use it so each message points to its detail.
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setLevel(ErrorLevel.Error);
        operateErrorInfo.setPkValue(pk);
        operateErrorInfo.setMessage(msg);
        return operateErrorInfo;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes answer to the "CONFIRM_MANUALMATCH" prompt continues manual matching, with
        // the same three match fields used when it started; every other message box answer is
        // ignored here.
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        // 与手工匹配相关的提示信息
        if ("CONFIRM_MANUALMATCH".equals(id) && MessageBoxResult.Yes.equals(res)) {
            DetailManualMatchHelper.confirmBizBillMatchDetail(this.getView(), messageBoxClosedEvent, "company,accountbank,currency");
        }
    }

}
