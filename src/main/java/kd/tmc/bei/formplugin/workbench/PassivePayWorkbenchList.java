/*
 * Runs the passive-payment workbench list over bank transaction details (entity bei_intelpay),
 * from which users generate payment bills by rule or by hand, auto-match details to business bills
 * and open the linked bills. Selecting a tab writes the tab key to the page cache and a status
 * value to the model field recordbotn; setFilter reads the cache key to narrow the list by
 * receredtype, and the generation paths read recordbotn to refuse work on the recorded tab.
 * afterDoOperation dispatches each operation: rule generation and auto-match run AutoMatchHelper,
 * while hand generation opens a modal cas_paybizinfo dialog whose close is routed by
 * closedCallBack to handMatch or handMergeMatch. A fresh id from DB.genGlobalLongId acts as the
 * operation number: auto-match results are read back from cas_autocalresult by that number, and it
 * is passed on to the confirmation dialog. Errors gather in an OperationResult that
 * showOperationResultMulti serializes into the page cache and shows as a modal summary.
 */
package kd.tmc.bei.formplugin.workbench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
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
import kd.bos.form.container.Tab;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.helper.DetailManualMatchHelper;
import kd.tmc.bei.business.service.factory.WorkBenchServiceFactory;
import kd.tmc.bei.common.constants.BillTypeConstants;
import kd.tmc.bei.common.enums.TabRecordStatusEnum;
import kd.tmc.bei.common.helper.OperateServiceHelper;
import kd.tmc.fbp.common.enums.MatchBizTypeEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 *
 * 被动付款工作台
 *
 */
public class PassivePayWorkbenchList extends AbstractListPlugin{
    /**
     * Used only by handMergeMatch, to log the serialized dialog data before each merge push.
     */
    private static Log logger = LogFactory.getLog(PassivePayWorkbenchList.class);

    /**
     * Compared with the "handleBill" value returned by the cas_paybizinfo dialog; when equal,
     * handMatch limits auto-match to the TRANSDOWN business type instead of PAY and AGENTPAY.
     */
    private final static String DOWN_BILL = "downbill"; // 做交易明细单

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The tab select listener is attached here, while controls are registered, so it already
        // exists when the user first switches tabs.
        tabChange();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The key is only written by the tab listener, so it is null until the user first selects
        // a tab.
        String tabKey = getPageCache().get("tabKey");
        QFilter receredQf = null;
        // With no tab chosen yet, the list opens on pending details, the same filter as the
        // "norecord" tab.
        if(tabKey == null) {
            receredQf = new QFilter("receredtype", QCP.equals, ReceredtypeEnum.Pending.getValue());
        } else {
            switch (tabKey){
                case "alrecord":
                    receredQf = new QFilter("receredtype", QCP.equals, ReceredtypeEnum.ACCOUNTED.getValue());
                    break;
                case "norecord":
                    receredQf = new QFilter("receredtype", QCP.equals, ReceredtypeEnum.Pending.getValue());
                    break;
                case "noneedrecord":
                    receredQf = new QFilter("receredtype", QCP.equals, ReceredtypeEnum.NOCONFIRM.getValue());
                    break;
                default:
                    break;
            }
        }
        // The receredtype condition is added on top of whatever filters the base class put in the
        // event.
        e.getQFilters().add(receredQf);
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();

        // Both the header field and the entry field open the recorded bill; the default hyperlink
        // handling is cancelled so that only the logic below runs.
        if ("recedbillnumber".equals(fieldName) || "e_recedbillnumber".equals(fieldName)) {
            args.setCancel(true);
            BillList billList = this.getControl("billlistap");
            ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
            // A click without a resolvable selected row, or one without a primary key, stops here
            // with an error notification.
            if (selectedRow == null || selectedRow.getPrimaryKeyValue() == null) {
                getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。","PassivePayWorkbenchList_31","tmc-bei-formplugin",new Object[0]));
                return;
            }
            // The full detail is loaded so that its recedbillentry rows can be searched.
            DynamicObject detailData = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), "bei_intelpay");
            // The entry row is the one whose key equals the clicked row's entry key; null means
            // the click has no matching entry row, and the header-level fields are used instead.
            DynamicObject recedbill = detailData.getDynamicObjectCollection("recedbillentry").stream()
                    .filter(o -> selectedRow.getEntryPrimaryKeyValue().equals(o.getPkValue())).findFirst().orElse(null);
            if (recedbill != null) {
                // A cas_paybill whose bill type equals PAYBILL_SYN opens in the
                // cas_paybill_synonym form. It is looked up by bill number only to read that type,
                // and it is then opened with the entry's stored bill id.
                if ("cas_paybill".equals(recedbill.getString("e_recedbilltype"))) {
                    DynamicObject bizBill = BusinessDataServiceHelper.loadSingle("cas_paybill", "id,billtype",
                            new QFilter("billno", QCP.equals, recedbill.getString("e_recedbillnumber")).toArray());
                    if (bizBill != null) {
                        DynamicObject billtype = bizBill.getDynamicObject("billtype");
                        if (billtype != null && BillTypeConstants.PAYBILL_SYN.equals(billtype.getPkValue())) {
                            viewBill("cas_paybill_synonym", recedbill.getLong("e_recedbillid"));
                            return;
                        }
                    }
                }
                // Any other entry bill type, or a pay bill of another type, opens in the form
                // named by the entry's own bill type field.
                viewBill(recedbill.getString("e_recedbilltype"), recedbill.getLong("e_recedbillid"));
            } else {
                // Without an entry row, the header's recorded bill number is tried. A blank or
                // whitespace-only value counts as missing.
                String billNumber = detailData.getString("recedbillnumber");
                if (billNumber != null && billNumber.trim().length() > 0) {
                    DynamicObject bizBill = BusinessDataServiceHelper.loadSingle("cas_paybill", "id,billtype",
                            new QFilter("billno", QCP.equals, billNumber).toArray());
                    if (bizBill != null) {
                        DynamicObject billtype = bizBill.getDynamicObject("billtype");
                        if (billtype != null && BillTypeConstants.PAYBILL_SYN.equals(billtype.getPkValue())) {
                            // Only the synonym type is opened directly here; a pay bill of any
                            // other type found by number falls through to the trackdown operation
                            // below.
                            viewBill("cas_paybill_synonym", bizBill.getPkValue());
                            return;
                        }
                    }
                } else {
                    // With no bill number at all, the pay bill linked to this detail through
                    // TmcBotpHelper, under bei_transdetail_cas, is opened if one exists.
                    DynamicObject payBill = TmcBotpHelper.getTargetBill("bei_transdetail_cas", detailData.getPkValue(), "cas_paybill");
                    if (payBill != null) {
                        viewBill("cas_paybill", payBill.getPkValue());
                        return;
                    }
                }
                // Every path that did not open a bill ends here. It runs the trackdown operation
                // with botp_track_edit_status set to "true".
                OperateOption option = OperateOption.create();
                option.setVariableValue("botp_track_edit_status", "true");
                getView().invokeOperation("trackdown", option);
            }
        }
    }

    /**
     * Opens the bill of the given form and key in edit status on a new main tab. formId must name
     * a bill form for pkValue to resolve.
     */
    private void viewBill(String formId, Object pkValue) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setFormId(formId);
        showParameter.setPkId(pkValue);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    /**
     * Keeps the model field recordbotn and the cached tabKey in step with the selected status tab,
     * then refreshes the list.
     */
    private void tabChange() {
        Tab tab = this.getControl("recordstatustab");
        tab.addTabSelectListener(tabSelectEvent -> {
            String tabKey = tabSelectEvent.getTabKey();
            if ("norecord".equals(tabKey)) {
                // recordbotn is what ruleEntry, matchEntry and the dohand/handmerge branch compare
                // with ALRECORD, so it must follow every tab change.
                getModel().setValue("recordbotn", TabRecordStatusEnum.NORECORD.getValue());
            }
            if ("alrecord".equals(tabKey)) {
                getModel().setValue("recordbotn", TabRecordStatusEnum.ALRECORD.getValue());
            }
            if ("noneedrecord".equals(tabKey)) {
                getModel().setValue("recordbotn", TabRecordStatusEnum.NONEEDRECORD.getValue());
            }
            // The key is cached before refresh is invoked so that setFilter, which runs during the
            // refresh, sees the new tab. A tab key other than the three known ones is still
            // cached, and setFilter's default branch then builds no receredtype condition.
            getPageCache().put("tabKey", tabSelectEvent.getTabKey());
            getView().invokeOperation("refresh");
        });
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Every operation started from this list gets batchop_batchsize set to "0" in its option.
        operate.getOption().setVariableValue("batchop_batchsize", String.valueOf(0));

        BillList list = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // Exporting selected fields needs at least one selected row; with none, the operation is
        // cancelled.
        if ("exportlistbyselectfields".equals(operate.getOperateKey()) && selectedRows.size() < 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","RecWorkbenchList_14","tmc-bei-formplugin",new Object[0]));
            args.setCancel(true);
            return;
        }

        if ("manualmatch".equals(operate.getOperateKey())) {
            // For manual matching, DetailManualMatchHelper checks the selected bei_intelpay rows
            // for a shared organization and receives args so it can cancel the operation.
            DetailManualMatchHelper.verifySameOrg(selectedRows, "bei_intelpay", this.getView(), args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        BillList list = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // Most follow-up work runs only after a successful operation; the else branch only
        // refreshes the list for some failed keys.
        if (operationResult != null && operationResult.isSuccess()) {
            // One id per operation. ruleEntry reads auto-match results back from cas_autocalresult
            // by this value and hands it to the confirmation dialog, and matchEntry hands it to
            // the result dialog.
            String thisOpnumber = DB.genGlobalLongId() + "";   //本次操作的唯一标识
            switch (operateKey) {
                case "dorule":
                    ruleEntry(selectedRows, thisOpnumber);
                    break;
                case "dohand":
                case "handmerge":
                    // An empty selection does nothing for hand generation.
                    if (selectedRows.isEmpty()) {
                        return;
                    }
                    Object[] selectedPks = selectedRows.getPrimaryKeyValues();
                    QFilter qFilter = new QFilter("id", "in", selectedPks);
                    // Only the fields needed for the checks and the bank defaults below are
                    // queried.
                    DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_intelpay",
                            "id,claimnoticebillno,billno,oppbanknumber,accountbank,kdretflag", qFilter.toArray());
                    if(transDetails != null && transDetails.size() > 0) {
                        for (DynamicObject transDetail : transDetails) {
                            // The first detail that has a claim notice or a KD flag stops hand
                            // generation for the whole selection, and its bill number is named in
                            // the tip.
                            if(!EmptyUtil.isEmpty(transDetail.getString("claimnoticebillno"))) {
                                getView().showTipNotification(String.format(ResManager.loadKDString("交易明细“%s”生单失败，该交易明细已进行通知认领，请取消通知认领再生单。","PassivePayWorkbenchList_34","tmc-bei-formplugin",new Object[0]),
                                        transDetail.getString("billno")));
                                return;
                            }
                            if(EmptyUtil.isNotEmpty(transDetail.getString("kdretflag"))) {
                                getView().showTipNotification(ResManager.loadKDString("交易明细（编号：%1$s）操作失败。该交易明细有“KD标识”信息，为银企付款的交易明细，应由系统进行自动匹配，不允许进行按规则生单、手工生单、直接标记已确认、标记为无需确认、通知认领等操作。","RecWorkbenchList_46","tmc-bei-formplugin",transDetail.getString("billno")));
                                return;
                            }
                        }
                    }
                    // Details on the recorded tab cannot be generated again.
                    Object recordbotn = getModel().getDataEntity().get("recordbotn");
                    if(TabRecordStatusEnum.ALRECORD.getValue().equals(recordbotn)) {
                        getView().showTipNotification(ResManager.loadKDString("只有“待确认”状态的交易明细才能进行生单操作。","PassivePayWorkbenchList_2","tmc-bei-formplugin",new Object[0]));
                        return;
                    }
                    // Both values stay null when no selected detail carries them, so the dialog
                    // gets no default.
                    String oppBankNumber = null;
                    Long accountBankId = null;
                    if(transDetails != null && transDetails.size() > 0) {
                        Set<String> oppBankNumberSet = transDetails.stream().filter(t -> EmptyUtil.isNoEmpty(t.getString("oppbanknumber"))).map(t -> t.getString(
                                "oppbanknumber")).collect(Collectors.toSet());
                        if(EmptyUtil.isNoEmpty(oppBankNumberSet)) {
                            // A single distinct counterparty bank number is passed on as is;
                            // several distinct ones become "". For example, numbers A, A and B
                            // give a set of two, so oppBankNumber is "" and multiOppBankNumber
                            // below is true.
                            oppBankNumber = oppBankNumberSet.size() == 1 ? oppBankNumberSet.iterator().next() : "";
                        }

                        Set<Long> accountBankIdSet = transDetails.stream().filter(
                                t -> EmptyUtil.isNoEmpty(t.getLong("accountbank"))).map(
                                t -> t.getLong(
                                        "accountbank")).collect(Collectors.toSet());
                        if(EmptyUtil.isNoEmpty(accountBankIdSet)) {
                            // The same rule holds for the account bank: one distinct id is passed
                            // on, and more than one gives 0L. For example, ids 11, 11 and 12 give
                            // 0L, so multiAccountBankId is true.
                            accountBankId = accountBankIdSet.size()==1 ? accountBankIdSet.iterator().next() : 0L;
                        }
                    }
                    // Both variants open the same cas_paybizinfo form; only the callback id
                    // differs, and closedCallBack uses it to choose between handMatch and
                    // handMergeMatch.
                    String closeCallBackId = "dohand".equals(operateKey)?"cas_paybizinfo":"cas_paybizinfomerge";
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setCustomParam("call",closeCallBackId);
                    // True only for the "" produced by several distinct numbers; null (no number)
                    // gives false.
                    fsp.setCustomParam("multiOppBankNumber", StringUtils.equals(oppBankNumber, ""));
                    fsp.setCustomParam("oppBankNumber", oppBankNumber);
                    // The null check comes first because comparing a null Long with 0L would unbox
                    // it and throw.
                    fsp.setCustomParam("multiAccountBankId", accountBankId != null && accountBankId == 0L);
                    fsp.setCustomParam("accountBankId", accountBankId);
                    fsp.setAppId("cas");
                    fsp.setFormId("cas_paybizinfo");
                    CloseCallBack callBack = new CloseCallBack(this,closeCallBackId);
                    fsp.setCloseCallBack(callBack);
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    getView().showForm(fsp);
                    break;
                case "automatch":
                    matchEntry(selectedRows, thisOpnumber);
                    break;
                case "cancelmatch":
                    // Clears the selection before refreshing so that rows whose match was
                    // cancelled are no longer selected.
                    cancelMatch();
                    break;
                case "matchrulesetting": //智能匹配规则设置
                    ListShowParameter showPara = new ListShowParameter();
                    showPara.setBillFormId("cas_smartmatch");
                    showPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    getView().showForm(showPara);
                    break;
                case "rulesetting": //登账规则设置
                    ListShowParameter showParaRule = new ListShowParameter();
                    showParaRule.setBillFormId("cas_recpayrule");
                    showParaRule.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    getView().showForm(showParaRule);
                    break;
                case "recered"://标记已确认
                case "cancelmark"://取消标记已确认
                case "marknoconfirm": //标记为无需确认
                    // Marking or unmarking only changes the details' status, so a list refresh is
                    // enough.
                    refresh();
                    break;
                case "cancelgen": //取消生单
                    refreshList();
                    getView().showSuccessNotification(ResManager.loadKDString("取消生单成功。","PassivePayWorkbenchList_6","tmc-bei-formplugin",new Object[0]));
                    break;
                default:
                    break;
            }
        } else {
            // After a failed cancel match, rule generation, merge or cancel record, the list is
            // still refreshed to show the current state.
            switch (operateKey) {
                case "cancelmatch":
                case "dorule":
                case "handmerge":
                case "cancelrecered":
                    refresh();
                    break;
            }
        }
        // Manual match is handed to DetailManualMatchHelper whether or not the operation
        // succeeded; the helper receives args to judge the outcome.
        if("manualmatch".equals(operateKey)) {
            DetailManualMatchHelper.bizBillMatchDetail(this.getView(), args, selectedRows, this, list.getEntityId(), "company,accountbank,currency");
        }
    }

    /**
     * Same as refresh(); both invoke the list's refresh operation.
     */
    private void refreshList() {
        this.getView().invokeOperation("refresh");
    }

    private void confirmEnter(ListSelectedRowCollection selectedRows, String thisOpnumber) {
    }

    private void cancelMatch() {
        BillList list = this.getControl("billlistap");
        list.clearSelection();
        refresh();
        getView().showSuccessNotification(ResManager.loadKDString("取消匹配成功。","PassivePayWorkbenchList_10","tmc-bei-formplugin",new Object[0]));
    }

    /**
     * Auto-matches the selected pending details against six business types and, if anything
     * matched, shows the matches in the modal cas_automatchresult. A single claimed detail blocks
     * the whole run.
     */
    private void matchEntry(ListSelectedRowCollection selectedRows, String thisOpnumber) {
        if (selectedRows.isEmpty()) {
            return;
        }
        // As with hand generation, details on the recorded tab are refused.
        Object recordbotn = getModel().getDataEntity().get("recordbotn");
        if(TabRecordStatusEnum.ALRECORD.getValue().equals(recordbotn)) {
            this.getView().showTipNotification(ResManager.loadKDString("只有“待确认”状态的交易明细才能进行生单操作。","PassivePayWorkbenchList_2","tmc-bei-formplugin",new Object[0]));
            return;
        }

        Object[] selectedPks = selectedRows.getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", selectedPks);
        DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_intelpay",
                "id,claimnoticebillno,billno", qFilter.toArray());
        if(transDetails != null && transDetails.size()>0) {
            for (DynamicObject transDetail : transDetails) {
                if(!EmptyUtil.isEmpty(transDetail.getString("claimnoticebillno"))) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("已进行通知认领，请取消通知认领后再执行操作。","PassivePayWorkbenchList_36","tmc-bei-formplugin",new Object[0]),
                            transDetail.getString("billno")));
                    return;
                }
            }
        }

        List<MatchBizTypeEnum> bizTypeList = new ArrayList<>(4);
        bizTypeList.add(MatchBizTypeEnum.TRANSDOWN);
        bizTypeList.add(MatchBizTypeEnum.PAY);
        bizTypeList.add(MatchBizTypeEnum.TRANSHANDLE);
        bizTypeList.add(MatchBizTypeEnum.AGENTPAY);
        bizTypeList.add(MatchBizTypeEnum.EXCHANGE);//外汇买卖
        bizTypeList.add(MatchBizTypeEnum.REC);
        // Returns false when nothing matched, for example when no matching rule exists. The "pay"
        // argument is also passed by ruleEntry and handMatch on this workbench.
        boolean isHasMatch = AutoMatchHelper.autoMatch(selectedRows, bizTypeList, thisOpnumber, "pay");
        if (!isHasMatch) {
            this.getView().showTipNotification(ResManager.loadKDString("自动匹配结果为空，可能是因为未配置自动匹配规则，或根据规则未匹配到业务单据。","PassivePayWorkbenchList_11","tmc-bei-formplugin",new Object[0]));
            return;
        }

        // The result form gets thisOpnumber, the selection size and the type "pay". Its callback
        // id has no case in closedCallBack, so closing it only refreshes the list.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cas_automatchresult");
        fsp.setCustomParam("thisOpnumber", thisOpnumber);
        fsp.setCustomParam("selectedSize", selectedRows.size() + "");
        fsp.setCustomParam("type", "pay");
        CloseCallBack callBack = new CloseCallBack(this, "cas_automatchresult");
        fsp.setCloseCallBack(callBack);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(fsp);
    }

    /**
     * Generates bills by rule for the selected pending details. Claimed or KD-flagged details are
     * removed first; the rest are auto-matched. Unmatched details are generated directly through
     * the workbench service, and matched ones go to the modal cas_enterconfirm dialog.
     */
    private void ruleEntry(ListSelectedRowCollection selectedRows, String thisOpnumber) {
        if (selectedRows.isEmpty()) {
            return;
        }

        Object recordbotn = getModel().getDataEntity().get("recordbotn");
        if(TabRecordStatusEnum.ALRECORD.getValue().equals(recordbotn)) {
            this.getView().showTipNotification(ResManager.loadKDString("只有“待确认”状态的交易明细才能进行生单操作。","PassivePayWorkbenchList_2","tmc-bei-formplugin",new Object[0]));
            return;
        }
        // The bill count is the original selection size, taken before any row is removed, so the
        // summary title counts the removed rows as failures.
        OperationResult result = new OperationResult();
        Object[] selectedPks = selectedRows.getPrimaryKeyValues();
        int selectCount = selectedRows.size();
        result.setBillCount(selectCount);
        QFilter qFilter = new QFilter("id", "in", selectedPks);
        DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_intelpay",
                "id,claimnoticebillno,billno,kdretflag", qFilter.toArray());
        if(transDetails != null && transDetails.size()>0) {
            for (DynamicObject transDetail : transDetails) {
                if(!EmptyUtil.isEmpty(transDetail.getString("claimnoticebillno"))) {
                    result.addErrorInfo(getOperateErrorInfo(transDetail.getLong("id"),String.format(ResManager.loadKDString("交易明细“%s”生单失败，该交易明细已进行通知认领，请取消通知认领再生单。","PassivePayWorkbenchList_34","tmc-bei-formplugin",new Object[0]),
                            transDetail.getString("billno"))));
                    // selectedRows is changed in place, so the later autoMatch call and the
                    // confirmation dialog's selectedSize see only the remaining rows. The key is
                    // compared with a Long.
                    selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.getLong("id")));
                }
                if(EmptyUtil.isNotEmpty(transDetail.getString("kdretflag"))) {
                    result.addErrorInfo(getOperateErrorInfo(transDetail.getPkValue(),
                            ResManager.loadKDString("交易明细（编号：%1$s）操作失败。该交易明细有“KD标识”信息，为银企付款的交易明细，应由系统进行自动匹配，不允许进行按规则生单、手工生单、直接标记已确认、标记为无需确认、通知认领等操作。","RecWorkbenchList_46","tmc-bei-formplugin",transDetail.getString("billno"))));
                    // A detail that is both claimed and KD-flagged gets two error entries, but its
                    // row is removed only once.
                    selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.getLong("id")));
                }
            }
        }

        // With every row removed, a single selected detail shows its one error as a tip; more than
        // one opens the summary dialog with an empty operation name.
        if(EmptyUtil.isEmpty(selectedRows)) {
            if (selectCount == 1){
                List<OperateErrorInfo> allErrorInfo = result.getAllErrorInfo();
                this.getView().showTipNotification(allErrorInfo.get(0).getMessage());
            }else {
                this.showOperationResultMulti(result, "", false);
            }
            return;
        }

        // The keys are read again so that the generation steps below skip the rows removed above.
        selectedPks = selectedRows.getPrimaryKeyValues();

        List<MatchBizTypeEnum> bizTypeList = new ArrayList<>(2);
        bizTypeList.add(MatchBizTypeEnum.PAY);
        bizTypeList.add(MatchBizTypeEnum.AGENTPAY);
        bizTypeList.add(MatchBizTypeEnum.TRANSDOWN);

        OperateOption operateOption = OperateOption.create();
        // The same operation number goes to the workbench service, linking direct generation with
        // the auto-match run.
        operateOption.setVariableValue("opnumber", thisOpnumber);
        // The branch depends on whether auto-match found anything: if not, every remaining detail
        // is generated directly under a lock; if so, only the unmatched details are generated
        // here.
        boolean isHasMatch = AutoMatchHelper.autoMatch(selectedRows, bizTypeList, thisOpnumber, "pay");
        if (!isHasMatch) {
            List<OperateErrorInfo> errors = new ArrayList<>();
            // The mutex helper takes keys as strings, so the keys are converted with
            // String.valueOf.
            List<String> idList = Arrays.stream(selectedPks).map(String::valueOf).collect(Collectors.toList());
            // 批量申请锁
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, "bei_intelpay","dorule_mutex");
            // 获取申请锁结果
            List<String> requestIds = MutexServiceHelper.getRequestResultList(idList, errors, request);
            // Lock failures are added to the result as errors, and only the ids that got the
            // "dorule_mutex" lock are generated.
            try {
                if (!errors.isEmpty()) {
                    for (OperateErrorInfo error : errors) {
                        result.addErrorInfo(error);
                    }
                }
                // 获得工作台业务实现类
                WorkBenchServiceFactory.getWorkBenchService()
                        .execute(requestIds.toArray(), "bei_intelpay", result, operateOption, "", "rule");
            } finally {
                // 释放锁信息
                if (requestIds.size() > 0) {
                    // The release runs in finally so that locks are freed even if generation
                    // throws, and only when at least one lock was taken.
                    MutexServiceHelper.batchRelease(requestIds, "bei_intelpay", "dorule_mutex");
                }
            }
            // Any error or validation message opens the summary dialog, which counts failures as
            // bill count minus successes. Otherwise a success toast follows the refresh.
            if (result.getAllErrorOrValidateInfo().size() > 0) {
                showOperationResultMulti(result, ResManager.loadKDString("生单","PassivePayWorkbenchList_30","tmc-bei-formplugin",new Object[0]), false);
                refreshList();
            } else {
                refreshList();
                getView().showSuccessNotification(ResManager.loadKDString("按规则生单成功。","PassivePayWorkbenchList_12","tmc-bei-formplugin",new Object[0]));
            }
        } else {
            // Auto-match results are saved under this operation number. The query flattens the
            // entry field, so each matched entry row becomes one result row carrying its detail
            // id.
            QFilter numberFilter = new QFilter("number", "=", thisOpnumber);
            DynamicObjectCollection automatchresultsaves = QueryServiceHelper.query("cas_autocalresult",
                    "id,name,entryentity.billid", numberFilter.toArray());
            Set<Object> remainDetailIds = new HashSet<>();
            Set<Long> successDetailIds = new HashSet<>(automatchresultsaves.size());
            for (DynamicObject automatchresultsave : automatchresultsaves) {
                Long billid = Long.valueOf(automatchresultsave.getString("entryentity.billid"));
                successDetailIds.add(billid);
            }

            // Details that auto-match did not cover are generated by rule at once; matched ones
            // wait for the confirmation dialog.
            for (Object selectedPk : selectedPks) {
                if (!successDetailIds.contains(selectedPk)) {
                    remainDetailIds.add(selectedPk);
                }
            }

            FormShowParameter fsp = new FormShowParameter();

            if (remainDetailIds.size() > 0) {
                WorkBenchServiceFactory.getWorkBenchService()
                        .execute(remainDetailIds.toArray(), "bei_intelpay",
                                result, operateOption, "", "rule");
            }
            if (result.getAllErrorOrValidateInfo().size() > 0) {
                // Passing true adds a count of details awaiting confirmation to the summary title.
                showOperationResultMulti(result, ResManager.loadKDString("生单","PassivePayWorkbenchList_30","tmc-bei-formplugin",new Object[0]), true);
            }
            refreshList();

            fsp.setFormId("cas_enterconfirm");
            fsp.setCustomParam("opflag", "rule");
            fsp.setCustomParam("thisOpnumber", thisOpnumber);
            fsp.setCustomParam("selectedSize", selectedRows.size() + "");
            // The success and failure counts come only from the direct generation step above.
            fsp.setCustomParam("successIds", result.getSuccessPkIds().size() + "");
            fsp.setCustomParam("failIds", result.getAllErrorInfo().size() + "");
            fsp.setCustomParam("type", "pay");
            // alreadyEntered is the number of details generated directly, or "0" when every
            // remaining detail was matched.
            if (!EmptyUtil.isEmpty(remainDetailIds) && remainDetailIds.size() > 0) {
                fsp.setCustomParam("alreadyEntered", remainDetailIds.size() + "");
            } else {
                fsp.setCustomParam("alreadyEntered", "0");
            }
            // The closedCallBack case for this id refreshes the list and reports results returned
            // by the dialog.
            CloseCallBack callBack = new CloseCallBack(this, "cas_enterconfirm");
            fsp.setCloseCallBack(callBack);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(fsp);
        }
    }

    /**
     * Shows the modal bos_operationresult dialog with a count title, up to five error lines and
     * bill numbers. The full result is serialized into the page cache under "operationresult",
     * replacing any earlier value.
     */
    private void showOperationResultMulti(OperationResult operationResult, String operateName, boolean isHasMatch){
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();

        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);

        parameters.setCustomParam("operateName", operateName);
        Map<Object, Object> pkNumbers = new HashMap<>(16);
        // Bill numbers are passed only when the result records at least one success.
        if (operationResult.getSuccessPkIds() != null && !operationResult.getSuccessPkIds().isEmpty()) {
            if (!operationResult.getBillNos().isEmpty()) {
                pkNumbers.putAll(operationResult.getBillNos());
            }
        }
        parameters.setCustomParam("pkNumbers", pkNumbers);
        IPageCache pageCache = this.getPageCache();
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        // Complex properties are included so that the serialized result keeps its nested error
        // lists.
        option.setIncludeComplexProperty(true);
        String serialResult = DataEntitySerializer.serializerToString(operationResult, option);
        pageCache.put("operationresult", serialResult);
        //操作结果标题
        int totalCount = operationResult.getBillCount();
        int successCount = operationResult.getSuccessPkIds().size();
        int errorCount = operationResult.getAllErrorInfo().size();
        String title = "";
        // Without matches, failures are bill count minus successes: 5 selected and 3 successes
        // give "5, 3, 2". With matches, the pending count is total minus successes minus errors:
        // 5, 2 and 1 give 2 awaiting confirmation.
        if (!isHasMatch) {
            title = String.format(ResManager.loadKDString("共%1$s张单据，成功%2$s张，失败%3$s张。","PassivePayWorkbenchList_20","tmc-bei-formplugin",new Object[0]),
                    operationResult.getBillCount(), successCount, operationResult.getBillCount() - successCount);
        } else {
            title = String.format(ResManager.loadKDString("共%1$s张单据，成功%2$s张，失败%3$s张，待生单确认%4$s张。","PassivePayWorkbenchList_21","tmc-bei-formplugin",new Object[0]), totalCount,
                    successCount, errorCount, totalCount - successCount - errorCount);
        }
        parameters.setCustomParam("title", title);

        StringBuilder buf=new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        int count = 0;
        int len = errorInfos.size();
        // At most the first five messages are shown, and hasMore tells the dialog when there are
        // more.
        for (int i = 0; i < 5 && i< len; i++) {
            String lowerCaseMsg = errorInfos.get(i).getMessage().toLowerCase();
            // The first "data too long for column 'fbankcheckflag'" error is replaced by one
            // explanatory line about merging too many details; count keeps later copies of it from
            // being shown.
            if(count == 0 && lowerCaseMsg.contains("data too long for column 'fbankcheckflag'")) {
                buf.append(String.format(ResManager.loadKDString("本次生单成功%1$s笔明细，失败%2$s笔，失败原因为合并生成的目标单据【对账标识码】字段过长，最大长度为1024，请减少需合并生单的交易明细数量。","RecWorkbenchList_45","tmc-bei-formplugin",new Object[0]),successCount,
                        operationResult.getBillCount() - successCount)).append("<br/>");
                count++;
            }else if(!lowerCaseMsg.contains("data too long for column 'fbankcheckflag'")) {
                buf.append(errorInfos.get(i).getMessage()).append("<br/>");
            }
        }
        parameters.setCustomParam("hasMore", errorInfos.size() > 5);
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        this.getView().showForm(parameters);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent args) {
        super.closedCallBack(args);
        String actionId = args.getActionId();
        switch (actionId) {
            case "cas_paybizinfo":
                handMatch(args);
                break;
            case "cas_enterconfirm":
                Object returnData = args.getReturnData();
                // The confirmation dialog can close without returning data, and then nothing is
                // done.
                if (EmptyUtil.isEmpty(returnData)) {
                    return;
                }
                // The returned data is cast to HashMap. A non-empty successPkIds value triggers a
                // refresh and a success notice.
                Object successPkIds = ((HashMap) returnData).get("successPkIds");
                if (!EmptyUtil.isEmpty(successPkIds)) {
                    refreshList();
                    this.getView().showSuccessNotification(ResManager.loadKDString("生单成功，已对剩余记录生成付款单。","PassivePayWorkbenchList_16","tmc-bei-formplugin",new Object[0]));
                }
                Object operateResult = ((HashMap) returnData).get("operateResultMap");
                if (!EmptyUtil.isEmpty(operateResult)) {
                    Map<String, Object> operateResultMap = (Map<String, Object>) operateResult;
                    List<String> allErrorInfoList = (List<String>) operateResultMap.get("allErrorInfoList");
                    // totalCount and successCount are unboxed from the returned map, so both must
                    // be present as Integers. The error lines are joined with no separator.
                    int totalCount = (int) operateResultMap.get("totalCount");
                    int successCount = (int) operateResultMap.get("successCount");
                    String title = String.format(ResManager.loadKDString("共%1$s张单据，成功生单%2$s张，生单失败%3$s张。","PassivePayWorkbenchList_19","tmc-bei-formplugin",new Object[0]), totalCount,
                            successCount, totalCount - successCount);
                    StringBuilder detailInfo = new StringBuilder();
                    for (String allErrorInfo : allErrorInfoList) {
                        detailInfo.append(allErrorInfo);
                    }
                    getView().showMessage(title,detailInfo.toString(), MessageTypes.Default);
                }
                break;
            case "confirm":
                Object returnDataConfirm = args.getReturnData();
                if (!EmptyUtil.isEmpty(returnDataConfirm)) {
                    // As for cas_enterconfirm, a non-empty successPkIds value refreshes the list
                    // and shows a success notice.
                    Object confirmSuccessPkIds = ((HashMap) returnDataConfirm).get("successPkIds");
                    if (!EmptyUtil.isEmpty(confirmSuccessPkIds)) {
                        refreshList();
                        getView().showSuccessNotification(ResManager.loadKDString("生单成功，已确认剩余记录已生单。","PassivePayWorkbenchList_17","tmc-bei-formplugin",new Object[0]));
                    }
                }
                break;
            case "paycallback":
                Object returnDatalink = args.getReturnData();
                if (!EmptyUtil.isEmpty(returnDatalink)) {
                    // Any non-empty "flag" in the returned data counts as a successful manual
                    // link; the notice stays for 4000 milliseconds.
                    Object linkFlag = ((HashMap) returnDatalink).get("flag");
                    if (!EmptyUtil.isEmpty(linkFlag)) {
                        refreshList();
                        getView().showSuccessNotification(ResManager.loadKDString("手工关联生单成功。","PassivePayWorkbenchPlugin_17","tmc-bei-formplugin",new Object[0]),4000);
                    }
                }
                break;
            case "cas_paybizinfomerge":
                handMergeMatch(args);
                break;
            default:
                refreshList();
                break;
        }
    }

    /**
     * Runs the pushandsavemerge operation once per group of the selected details; groups are
     * formed from the group-by fields of a fixed convert rule. Each group's successes are added to
     * one result, and an exception from one group becomes an error entry while the other groups
     * still run.
     */
    private void handMergeMatch(ClosedCallBackEvent args){
        Map returnDataMapmerge = (HashMap) args.getReturnData();
        if (EmptyUtil.isEmpty(returnDataMapmerge)) {
            return;
        }
        BillList listmerge = this.getControl("billlistap");
        ListSelectedRowCollection selectedRowsmerge = listmerge.getSelectedRows();
        // The selection is read when the dialog closes, so changing it while the dialog is open
        // changes which details are merged.
        Object[] selectedPksmerge = selectedRowsmerge.getPrimaryKeyValues();
        OperateOption operateOptionmerge = OperateOption.create();
        // The dialog's data travels as JSON under returnDataByOpHandMerge. One operation number is
        // shared by all groups.
        String returnDataStrmerge = SerializationUtils.toJsonString(returnDataMapmerge);
        operateOptionmerge.setVariableValue("returnDataByOpHandMerge", returnDataStrmerge);
        operateOptionmerge.setVariableValue("opnumber", DB.genGlobalLongId() + "");
        OperationResult result = new OperationResult();
        //获取合并生单规则
        ConvertRuleElement convertRuleElement = ConvertMetaServiceHelper.loadRule("1057251497840214016");
        Map<Object, List<Long>> groupMap = new HashMap<>();
        if(!EmptyUtil.isEmpty(convertRuleElement)&& !EmptyUtil.isEmpty(convertRuleElement.getGroupByPolicy())) {
            //获取分组字段
            String groupByField = convertRuleElement.getGroupByPolicy().getGroupByField();
            // A rule with no group-by field puts every selected key, cast to Long, in a single
            // group named "only".
            if(EmptyUtil.isEmpty(groupByField) || "".equals(groupByField)){
                List<Long> pkList = Arrays.stream(selectedPksmerge).map(pk -> (Long)pk).collect(Collectors.toList());
                groupMap.put("only",pkList);
            }else {
                // Only the id and the group-by fields are loaded for the selected details.
                DynamicObject[] details = BusinessDataServiceHelper.load("bei_intelpay", "id," + groupByField, new QFilter[]{new QFilter("id", "in", selectedPksmerge)});
                String[] split = groupByField.split(",");
                for (DynamicObject detail : details) {
                    StringBuilder groupKey = null;
                    for (String fieldName : split) {
                        // The group key joins the fields' values in the rule's field order, with
                        // empty values as "". For example, values "X" and null for "a,b" give the
                        // key "X".
                        Object fieldValue = detail.get(fieldName);
                        if (groupKey == null) {
                            groupKey = new StringBuilder(EmptyUtil.isEmpty(fieldValue) ? "" : fieldValue.toString());
                        }else {
                            groupKey.append(EmptyUtil.isEmpty(fieldValue) ? "" : fieldValue.toString());
                        }
                    }
                    if (groupKey != null){
                        List<Long> groupList = groupMap.get(groupKey.toString());
                        if (EmptyUtil.isEmpty(groupList)){
                            groupList = new ArrayList<>();
                        }
                        // Details with the same joined key share one list and so are merged
                        // together.
                        groupList.add((Long) detail.getPkValue());
                        groupMap.put(groupKey.toString(),groupList);
                    }
                }
            }
        }
        // Each group is pushed separately. The try block is per group, so one failing group does
        // not stop the others.
        for (Map.Entry<Object, List<Long>> objectListEntry : groupMap.entrySet()) {
            try{
                logger.info("被动付款入账传入参数：{}",returnDataStrmerge);
                OperationResult mergeResult = OperateServiceHelper.execOperate("pushandsavemerge", "bei_intelpay",  objectListEntry.getValue().toArray(), operateOptionmerge);
                result.setSuccess(true);
                //获取成功ids
                List<Object> successPkIds = result.getSuccessPkIds();
                //合并
                if (result.getSuccessPkIds() != null) {
                    // The success ids of each group are appended to the running list before it is
                    // stored back in the result.
                    successPkIds.addAll(mergeResult.getSuccessPkIds());
                }
                result.setSuccessPkIds(successPkIds);
            }catch (Exception ee){
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(ee.getMessage());
                result.addErrorInfo(operateErrorInfo);
            }
        }


        if (result.getAllErrorOrValidateInfo().size() > 0) {
            // The bill count is set only on the error path, where the summary title needs it to
            // compute failures.
            result.setBillCount(selectedPksmerge.length);
            showOperationResultMulti(result, ResManager.loadKDString("生单","PassivePayWorkbenchList_30","tmc-bei-formplugin",new Object[0]), false);
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("手工合并生单成功。","PassivePayWorkbenchList_33","tmc-bei-formplugin",new Object[0]));
        }
        refreshList();
    }


    /**
     * Handles the single-bill hand dialog. Its choice of handleBill picks the auto-match types;
     * the workbench service then generates for all details (nothing matched) or only unmatched
     * ones, and the modal cas_enterconfirm dialog follows in the matched case.
     */
    private void handMatch(ClosedCallBackEvent args){
        Map returnDataMap = (HashMap) args.getReturnData();
        if (EmptyUtil.isEmpty(returnDataMap)) {
            return;
        }

        BillList list = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        Object[] selectedPks = selectedRows.getPrimaryKeyValues();
        OperateOption operateOption = OperateOption.create();
        // The dialog data travels as JSON under returnDataByOpHand, and the same string is later
        // passed to the confirmation dialog.
        String returnDataStr = SerializationUtils.toJsonString(returnDataMap);
        operateOption.setVariableValue("returnDataByOpHand", returnDataStr);
        String thisOpnumber = DB.genGlobalLongId() + "";

        List<MatchBizTypeEnum> bizTypeList = new ArrayList<>(2);
        String handleBill = (String) returnDataMap.get("handleBill");
        boolean isHasMatch = true;
        // Choosing the transaction-detail bill (DOWN_BILL) matches only against TRANSDOWN; any
        // other choice, including null, matches against PAY and AGENTPAY.
        if (DOWN_BILL.equals(handleBill)) {
            bizTypeList.add(MatchBizTypeEnum.TRANSDOWN);
            isHasMatch = AutoMatchHelper.autoMatch(selectedRows, bizTypeList, thisOpnumber, "pay");
        } else {
            bizTypeList.add(MatchBizTypeEnum.PAY);
            bizTypeList.add(MatchBizTypeEnum.AGENTPAY);
            isHasMatch = AutoMatchHelper.autoMatch(selectedRows, bizTypeList, thisOpnumber, "pay");
        }
        // With no match, every selected detail is generated by hand, and the handleBill value is
        // passed on.
        if (!isHasMatch) {
            OperationResult result = new OperationResult();
            operateOption.setVariableValue("opnumber", thisOpnumber);
            WorkBenchServiceFactory.getWorkBenchService()
                    .execute(selectedPks, "bei_intelpay", result, operateOption, handleBill, "hand");
            if (result.getAllErrorOrValidateInfo().size() > 0) {
                result.setBillCount(selectedPks.length);
                showOperationResultMulti(result, ResManager.loadKDString("生单","PassivePayWorkbenchList_30","tmc-bei-formplugin",new Object[0]), false);
                refreshList();
            } else {
                refreshList();
                getView().showSuccessNotification(ResManager.loadKDString("手工生单成功。","PassivePayWorkbenchList_15","tmc-bei-formplugin",new Object[0]));
            }
        } else {
            QFilter numberFilter = new QFilter("number", "=", thisOpnumber);
            // Full objects are loaded here, so each result's entry rows are a collection rather
            // than flattened query rows.
            DynamicObject[] automatchresultsaves = BusinessDataServiceHelper.load("cas_autocalresult",
                    "id,name,entryentity,entryentity.billid", new QFilter[]{numberFilter});

            Set<Object> remainDetailIds = new HashSet<>(selectedPks.length);
            Set<Object> successDetailIds = new HashSet<>(automatchresultsaves.length);
            for (DynamicObject automatchresultsave : automatchresultsaves) {
                DynamicObjectCollection entryentity = automatchresultsave.getDynamicObjectCollection("entryentity");
                // Only the first entry row of each saved result is read for its detail id.
                Long billid = Long.valueOf(entryentity.get(0).getString("billid"));
                successDetailIds.add(billid);
            }

            // Details not named by any result are generated at once; the rest wait for
            // confirmation.
            for (Object object : selectedPks) {
                if (!successDetailIds.contains(object)) {
                    remainDetailIds.add(object);
                }
            }

            FormShowParameter fsp = new FormShowParameter();
            OperationResult result = new OperationResult();
            operateOption.setVariableValue("opnumber", thisOpnumber);

            if (remainDetailIds.size() > 0) {
                WorkBenchServiceFactory.getWorkBenchService()
                        .execute(remainDetailIds.toArray(), "bei_intelpay",
                                result, operateOption, handleBill, "hand");
            }
            if (result.getAllErrorOrValidateInfo().size() > 0) {
                // The bill count is the whole selection, so matched details awaiting confirmation
                // appear in the pending part of the title.
                result.setBillCount(selectedPks.length);
                showOperationResultMulti(result, ResManager.loadKDString("生单","PassivePayWorkbenchList_30","tmc-bei-formplugin",new Object[0]), true);
                refreshList();
            }
            refreshList();

            fsp.setFormId("cas_enterconfirm");
            fsp.setCustomParam("opflag", "hand");
            fsp.setCustomParam("thisOpnumber", thisOpnumber);
            fsp.setCustomParam("selectedSize", selectedRows.size() + "");
            fsp.setCustomParam("successIds", result.getSuccessPkIds().size() + "");
            fsp.setCustomParam("failIds", result.getAllErrorInfo().size() + "");
            fsp.setCustomParam("type", "pay");
            // alreadyEntered is the number of details generated directly, "0" when every detail
            // matched.
            String alreadyentered = "0";
            if (!EmptyUtil.isEmpty(remainDetailIds)) {
                alreadyentered = remainDetailIds.size() > 0 ? remainDetailIds.size() + "" : alreadyentered;
            }
            fsp.setCustomParam("alreadyEntered", alreadyentered);
            // The hand dialog's JSON is forwarded so the confirmation step gets the same hand
            // parameters.
            fsp.setCustomParam("handparam", returnDataStr);
            CloseCallBack callBack = new CloseCallBack(this, "cas_enterconfirm");
            fsp.setCloseCallBack(callBack);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(fsp);
        }
    }

    /**
     * 打开相应的界面
     * @param formId
     * @param callBackBtn
     */
    public void showForm(String formId, String callBackBtn) {
        // Opens any cas form modally; the same callBackBtn is used both as the "call" parameter
        // and as the callback id that closedCallBack switches on.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setCustomParam("call",callBackBtn);
        fsp.setAppId("cas");
        fsp.setFormId(formId);
        CloseCallBack callBack = new CloseCallBack(this,callBackBtn);
        fsp.setCloseCallBack(callBack);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(fsp);
    }

    private void receredOp(String opType, DynamicObject[] transdetails, DynamicObjectType type) {
    }

    /**
     * Builds an error-level entry tied to one detail key, used by ruleEntry for details it removes
     * from the selection.
     */
    private OperateErrorInfo getOperateErrorInfo(Object pk, String msg) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setLevel(ErrorLevel.Error);
        operateErrorInfo.setPkValue(pk);
        operateErrorInfo.setMessage(msg);
        return operateErrorInfo;
    }

    /**
     * Reloads the list by invoking its refresh operation; setFilter then applies the cached tab.
     */
    protected void refresh() {
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        // Manual-match confirmation continues only when the user answers Yes to the
        // CONFIRM_MANUALMATCH box; the same company, account bank and currency fields are passed
        // as in afterDoOperation.
        if("CONFIRM_MANUALMATCH".equals(id) && MessageBoxResult.Yes.equals(res)) {
            DetailManualMatchHelper.confirmBizBillMatchDetail(this.getView(), messageBoxClosedEvent, "company,accountbank,currency");
        }
    }
}
