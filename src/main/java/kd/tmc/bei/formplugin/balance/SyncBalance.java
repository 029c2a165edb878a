/*
 * Backs a dialog for a manual bank balance sync. The account picker is limited to accounts with a
 * bank interface, belonging to orgs the user is authorized for, and not closed. Accounts are
 * prefilled from the caller's accountBankIds. On "sync", the date range is checked, and the chosen
 * accounts and dates go back to the parent form; the operation itself does not run here.
 */
package kd.tmc.bei.formplugin.balance;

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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class SyncBalance extends AbstractTmcBillEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initF7();
    }

    private void initF7() {
        // 银行账号
        this.fillAcctBank();
    }

    private void fillAcctBank() {
        BasedataEdit acctbankF7 = this.getControl("accountbank");
        // The filter is rebuilt on every picker opening, so the authorized orgs reflect the
        // current user at that moment.
        acctbankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("issetbankinterface", "=", "1");
            String appId = this.getView().getFormShowParameter().getAppId();
            List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "bei_bankbalance", "47150e89000000ac");
            // Authorization is checked against the bei_bankbalance entity with the given
            // permission item.
            qFilter.and("company", "in", authOrgList);
            qFilter.and("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue());
            // setFilter replaces any filter already on the list instead of appending to it.
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The ids are passed to load as they are, so their element type must match the account
        // entity's key.
        List<Long> accountBankIds = (List) customParams.get("accountBankIds");
        if (!EmptyUtil.isEmpty(accountBankIds)) {
            DynamicObject[] accountBanks = TmcDataServiceHelper.load(accountBankIds.toArray(), EntityMetadataCache.getDataEntityType("bd_accountbanks"));
            DynamicObjectCollection accountbankColls = TmcDataServiceHelper.generateMultiPropValue(this.getModel().getDataEntity(), "accountbank", accountBanks);
            // Set without a data-changed event, so the prefill triggers no change handling.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "accountbank", accountbankColls);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if ("sync".equals(key)) {
            DynamicObjectCollection accountbanks = (DynamicObjectCollection) this.getModel().getValue("accountbank");
            // Each row's fbasedataid_id is the selected account's id; the ids are returned as
            // Objects.
            List<Object> accId = accountbanks.stream().map(row -> row.get("fbasedataid_id")).collect(Collectors.toList());
            Date startdate = (Date) this.getModel().getValue("startdate");
            Date enddate = (Date) this.getModel().getValue("enddate");
            // Equal dates pass, so a single-day range such as start and end both on the 5th is
            // accepted.
            if (startdate.after(enddate)) {
                this.getView().showTipNotification(ResManager.loadKDString("结束日期要大于开始日期。", "SyncBalance_0", "tmc-bei-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            } else if (enddate.after(new Date())) {
                this.getView().showTipNotification(ResManager.loadKDString("结束日期不能大于系统当前日期。", "SyncBalance_1", "tmc-bei-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            } else {
                // "close" acts as a marker for the parent, alongside the dates and account ids it
                // needs for the sync.
                Map<String, Object> map = new HashMap<>();
                map.put("close", "close");
                map.put("startdate", startdate);
                map.put("enddate", enddate);
                map.put("accId", accId);
                this.getView().returnDataToParent(map);
                // The operation is cancelled even when the input is valid, because the parent does
                // the work with the returned map.
                args.setCancel(true);
                this.getView().close();
            }
        }
    }
}
