/*
 * Collects one or more bank accounts and a date range in a dialog, checks them, and hands them
 * back to the form that opened it for the "sync" operation. registerListener restricts the account
 * picker to authorised, interface-enabled, normal accounts. afterCreateNewData fills the dates and
 * an optional preselected account from the show parameters. beforeDoOperation validates the dates
 * and then calls checkAllAccountPermit. Only when every check passes does it return a map to the
 * parent view and close. A failed check shows a tip and cancels the operation, so the dialog stays
 * open.
 */
package kd.tmc.bei.formplugin.elec;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.bei.business.bean.AccountPredictDateResult;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 电子回单查询
 */
public class SyncElecEdit extends AbstractTmcBillEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.initF7();
    }

    private void initF7() {
        fillAcctBank();
    }

    private void fillAcctBank() {
        BasedataEdit acctbankF7 = this.getControl("accountbank");
        // The filter is rebuilt each time the picker opens, so authorisation uses the current user
        // and app at that moment. Accounts must have issetbankinterface "1", a company in the orgs
        // TmcOrgDataHelper authorises for bei_elecreceipt and the given permission item, and
        // acctstatus "normal".
        acctbankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("issetbankinterface", "=", "1");
            String appId = this.getView().getFormShowParameter().getAppId();
            List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "bei_elecreceipt", "47150e89000000ac");
            qFilter.and(new QFilter("company", "in", authOrgList));
            qFilter.and(new QFilter("acctstatus", "=", "normal"));
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * The custom params startdate and enddate are parsed as yyyy-MM-dd. When either is absent or
     * empty, that field falls back to DateUtils.getLastDay(new Date(), 1).
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String startStr = (String) parameter.getCustomParam("startdate");
        Date startdate = EmptyUtil.isNoEmpty(startStr) ? DateUtils.stringToDate(startStr, "yyyy-MM-dd") : DateUtils.getLastDay(new Date(), 1);
        String endStr = (String) parameter.getCustomParam("enddate");
        Date enddate = EmptyUtil.isNoEmpty(endStr) ? DateUtils.stringToDate(endStr, "yyyy-MM-dd") : DateUtils.getLastDay(new Date(), 1);
        String accountBanks = (String) parameter.getCustomParam("accountbank");
        this.getModel().setValue("startdate", startdate);
        this.getModel().setValue("enddate", enddate);
        if (EmptyUtil.isNoEmpty(accountBanks)) {
            // The account field is multi-select, so a single passed account id is set as a
            // one-element array.
            this.getModel().setValue("accountbank", new String[]{accountBanks});
        }
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        // Only the "sync" operation is intercepted; every other operation passes through
        // unchanged.
        if ("sync".equals(key)) {
            DynamicObjectCollection accountbanks = (DynamicObjectCollection)this.getModel().getValue("accountbank");
            // These fbasedataid_id values from the multi-select rows are what the parent later
            // receives as accId.
            List<Object> accId =
                    accountbanks.stream().map((accountBank) -> accountBank.get("fbasedataid_id")).collect(Collectors.toList());
            Date startdate = (Date)this.getModel().getValue("startdate");
            Date enddate =  (Date)this.getModel().getValue("enddate");
            // The checks run in order: date order, then end date against now, then the per-account
            // check. Each failure returns before anything reaches the parent. Equal start and end
            // dates pass because after() is strict.
            if (startdate.after(enddate)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u7ed3\u675f\u65e5\u671f\u9700\u8981\u5927\u4e8e\u5f00\u59cb\u65e5\u671f\u3002", "SyncElecEdit_0", "tmc-bei-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // The end date is compared with the current instant, so an end date of today at
            // midnight passes.
            if(enddate.after(new Date())){
                this.getView().showTipNotification(ResManager.loadKDString("\u7ed3\u675f\u65e5\u671f\u4e0d\u80fd\u5927\u4e8e\u7cfb\u7edf\u5f53\u524d\u65e5\u671f\u3002", "SyncElecEdit_1", "tmc-bei-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            List<DynamicObject> accountList =
                    accountbanks.stream().map((accountBank) -> accountBank.getDynamicObject("fbasedataid")).collect(Collectors.toList());
            // A true result means no selected account can be queried, so nothing is returned and
            // the dialog stays open.
            if (checkAllAccountPermit(startdate, enddate, accountList)) {
                args.setCancel(true);
                return;
            }

            // The parent receives a "close" marker, both dates and the account id list, and then
            // this view closes.
            Map<String, Object> map = new HashMap();
            map.put("close", "close");
            map.put("startdate", startdate);
            map.put("enddate", enddate);
            map.put("accId", accId);
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    /**
     * Asks AccountBankHelper.computerByAcctBanks about the RECEIPT function for the accounts and
     * range, and collects the account numbers of results flagged isPermit. It returns true only
     * when that count equals the number of selected accounts. In that case the notice is shown on
     * this dialog. For example, 3 accounts with 3 flagged return true, 3 with 1 flagged return
     * false, and 0 flagged return false with no notice.
     */
    private boolean checkAllAccountPermit(Date startDate, Date endDate, List<DynamicObject> accountBanks) {
        List<AccountPredictDateResult> resultList = AccountBankHelper.computerByAcctBanks(BankFuncEnum.RECEIPT.getValue(),accountBanks, startDate, endDate);
        List<String> permitList = resultList.stream().filter(AccountPredictDateResult::isPermit).map(result -> result.getAccountBank().getString("bankaccountnumber")).collect(Collectors.toList());
        if (!EmptyUtil.isEmpty(permitList)) {
            if (accountBanks.size() == permitList.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("\u94f6\u884c\u8d26\u53f7\uff1a%s\u8bbe\u7f6e\u7684\u67e5\u8be2\u9884\u8ba1\u5f00\u901a\u65e5\u671f\u5927\u4e8e\u7ed3\u675f\u65e5\u671f\uff0c\u4e0d\u80fd\u8054\u673a\u67e5\u8be2\u7535\u5b50\u56de\u5355\u3002", "SyncElecEdit_2", "tmc-bei-formplugin", new Object[]{StringUtils.join(permitList, "\u3001")}), 3000);
                return true;
            }

            // When only some accounts are flagged, the notice goes to the parent view because this
            // dialog closes right after the false return. The returned accId list still holds
            // every selected account.
            this.getView().getParentView().showTipNotification(ResManager.loadKDString("\u94f6\u884c\u8d26\u53f7\uff1a%s\u8bbe\u7f6e\u7684\u67e5\u8be2\u9884\u8ba1\u5f00\u901a\u65e5\u671f\u5927\u4e8e\u7ed3\u675f\u65e5\u671f\uff0c\u4e0d\u80fd\u8054\u673a\u67e5\u8be2\u7535\u5b50\u56de\u5355\u3002", "SyncElecEdit_2", "tmc-bei-formplugin", new Object[]{StringUtils.join(permitList, "\u3001")}), 3000);
        }

        return false;
    }
}
