/*
 * Form for keying in a bank account's current balance by hand, then returning the result to the
 * calling view. At registration it filters the account picker by the user's authorized
 * organizations and account state, and the currency picker by the chosen account's currencies.
 * Picking an account fills its default currency and locks the currency field when the account has
 * exactly one. Changing the account, date or currency loads any stored balance into the form. Save
 * is blocked without an account or amount. After a successful save the code checks for an existing
 * balance and asks before overriding, and executeSaveOperation then persists, returns an
 * "isSuccess" flag and closes the form.
 */
package kd.tmc.bei.formplugin.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.BalanceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * @description 手工新增当前余额表单
 */
public class BalanceAddByHand extends AbstractTmcBillEdit {

    /**
     * Records helper failures from executeSaveOperation.
     */
    private static final Log logger = LogFactory.getLog(BalanceAddByHand.class);
    /**
     * Callback id that ties the overwrite confirmation to confirmCallBack.
     */
    private static final String KEY_OVERRIDE = "isOverride";
    /**
     * Resource project passed to every ResManager lookup here.
     */
    private static final String SYSTEM_TYPE = "tmc-bei-formplugin";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // F7 listeners must be attached here so the filters apply on the first picker open.
        this.bankAcctF7Init();
        this.currencyF7Init();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Written without change events, so clearing "amount" does not trigger the "amount" branch
        // of propertyChanged.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "amount", null);
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "valibalance", null);
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "lstbalance", null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);

        String fieldName = propertyChangedArgs.getProperty().getName();
        switch (fieldName) {
            case "accountbank":
                // Clearing the account also clears the currency, quietly, so the "currency" branch
                // does not fire.
                if (EmptyUtil.isEmpty(this.getModel().getValue("accountbank"))) {
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "currency", null);
                } else {
                    DynamicObject accountBank = (DynamicObject) this.getModel().getValue("accountbank");
                    // The default currency is set without a change event, which is why
                    // checkOverride is called explicitly below rather than through the "currency"
                    // branch.
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "currency", accountBank.getDynamicObject("defaultcurrency"));
                    Set<Long> currencyIds = accountBank.getDynamicObjectCollection("currency").stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                    // The currency stays editable unless the account has exactly one currency: one
                    // currency locks it, while zero or two or more leave it open.
                    this.getView().setEnable(Boolean.valueOf(currencyIds.size() != 1), new String[]{"currency"});
                    this.checkOverride();
                }
                break;
            case "amount":
                BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
                // A non-empty amount is copied into valibalance; clearing amount leaves
                // valibalance untouched.
                if (EmptyUtil.isNoEmpty(amount)) {
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "valibalance", amount);
                }
                break;
            case "bizdate":
            case "currency":
                // Date and currency changes look up a stored balance only once both account and
                // currency are present.
                if (EmptyUtil.isNoEmpty(this.getModel().getValue("accountbank")) && EmptyUtil.isNoEmpty(this.getModel().getValue("currency"))) {
                    this.checkOverride();
                }

                break;
            default:
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("save".equals(operateKey)) {
            // The account is checked first, so at most one tip is shown and the save is cancelled
            // before it runs.
            if (this.getModel().getValue("accountbank") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("银行账户为空，请选择银行账户。", "BalanceAddByHand_0", SYSTEM_TYPE, new Object[0]));
                args.setCancel(true);
            } else if (this.getModel().getValue("amount") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前余额为空，请填写当前余额。", "BalanceAddByHand_1", SYSTEM_TYPE, new Object[0]));
                args.setCancel(true);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // An existing balance triggers a Yes/No prompt naming its date as yyyy-MM-dd and its
            // currency name; otherwise the save goes ahead without override.
            DynamicObject balance = BalanceHelper.checkIfExist(new ModelAgent(this.getModel()));
            if (!EmptyUtil.isEmpty(balance)) {
                DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
                this.getView().showConfirm(String.format(ResManager.loadKDString("当前账户已存在%1$s的%2$s余额，请确认是否覆盖更新？", "BalanceAddByHand_4", SYSTEM_TYPE, new Object[0]), DateUtils.formatString((Date) this.getModel().getValue("bizdate"), "yyyy-MM-dd"), currency.getString("name")), MessageBoxOptions.YesNo, new ConfirmCallBackListener(KEY_OVERRIDE, this));
            } else {
                this.executeSaveOperation(false);
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes on this callback id saves with override; No does nothing and the form stays
        // open.
        if (KEY_OVERRIDE.equals(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.executeSaveOperation(true);
        }

    }

    private void executeSaveOperation(boolean isOverride) {
        Map<String, Boolean> map = new HashMap(2);
        List<DynamicObject> saveBalanceList = new ArrayList();
        List<DynamicObject> updateBalanceList = new ArrayList();

        try {
            Date bizDate = (Date) this.getModel().getValue("bizdate");
            // The helper fills saveBalanceList with new rows and updateBalanceList with rows to
            // change; a KDBizException is logged and turns the flag false.
            BalanceHelper.handDoSaveBalanceOperation(0, Collections.singletonList(bizDate), false, isOverride, new ModelAgent(this.getModel()), saveBalanceList, updateBalanceList);
            map.put("isSuccess", true);
        } catch (KDBizException e) {
            logger.error("手工新增余额保存失败 {}", e.getMessage());
            map.put("isSuccess", false);
        }

        // Persistence runs after the try whether or not the helper threw, using whatever the two
        // lists hold at that point.
        if (saveBalanceList.size() > 0) {
            SaveServiceHelper.save(saveBalanceList.toArray(new DynamicObject[0]));
        }

        if (updateBalanceList.size() > 0) {
            SaveServiceHelper.update(updateBalanceList.toArray(new DynamicObject[0]));
        }

        // The parent receives a map whose single "isSuccess" key carries the outcome, and the form
        // closes right after.
        this.getView().returnDataToParent(map);
        this.getView().close();
    }

    private void bankAcctF7Init() {
        BasedataEdit bankAcctF7 = (BasedataEdit) this.getControl("accountbank");
        bankAcctF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            String appId = this.getView().getFormShowParameter().getAppId();
            // Organizations are limited to those the current user is authorized for under this app
            // and the "bei_bankbalance" entity.
            List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "bei_bankbalance", "47150e89000000ac");
            QFilter qFilter = new QFilter("company", "in", authOrgList);
            qFilter.and("finorgtype", "!=", FinOrgTypeEnum.CLEARINGHOUSE.getValue());
            qFilter.and("acctstatus", "=", BankAcctStatusEnum.NORMAL.getValue());
            qFilter.and("isvirtual", "=", "0");

            // copy() keeps the query-function and enabled-entry conditions out of the base filter,
            // which is reused below.
            DynamicObjectCollection banks = QueryServiceHelper.query("am_accountbank", "id", new QFilter[]{qFilter.copy().and("entry.e_bankfunction", "=", BankFuncEnum.QUERY.getValue()).and("entry.e_enable", "=", "1")});
            QFilter interfaceFilter;
            if (banks != null && !banks.isEmpty()) {
                // Allowed accounts either have no bank interface set, or are outside the found set
                // and have an enabled entry.
                interfaceFilter = (new QFilter("issetbankinterface", "=", "0")).or((new QFilter("id", "not in", banks.stream().map((b) -> b.getLong("id")).collect(Collectors.toSet()))).and("entry.e_enable", "=", "1"));
            } else {
                // With no query-enabled accounts found, the "not in" part is dropped and only the
                // enabled-entry condition remains.
                interfaceFilter = (new QFilter("issetbankinterface", "=", "0")).or("entry.e_enable", "=", "1");
            }

            showParameter.getListFilterParameter().setFilter(qFilter.and(interfaceFilter));
        });
    }

    private void currencyF7Init() {
        BasedataEdit currencyF7 = (BasedataEdit) this.getControl("currency");
        currencyF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            // The currency picker cannot open before an account is chosen.
            if (EmptyUtil.isEmpty(this.getModel().getValue("accountbank"))) {
                this.getView().showTipNotification(ResManager.loadKDString("银行账户为空，请选择银行账户。", "BalanceAddByHand_0", SYSTEM_TYPE, new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                DynamicObject accountBank = (DynamicObject) this.getModel().getValue("accountbank");
                Set<Long> currencyIds = accountBank.getDynamicObjectCollection("currency").stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // Only currencies listed on the chosen account can be picked.
                QFilter qFilter = new QFilter("id", "in", currencyIds);
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        });
    }

    private void checkOverride() {
        DynamicObject balance = BalanceHelper.checkIfExist(new ModelAgent(this.getModel()));
        // With no stored balance the fields keep whatever they hold now.
        if (EmptyUtil.isNoEmpty(balance)) {
            // setValue, unlike setValWithoutDataChanged, goes through the change events, so
            // setting amount first lets the "amount" branch copy it into valibalance, and the next
            // line then overwrites valibalance with the stored value.
            this.getModel().setValue("amount", balance.getBigDecimal("amount"));
            this.getModel().setValue("valibalance", balance.getBigDecimal("valibalance"));
            this.getModel().setValue("freezebalance", balance.getBigDecimal("freezebalance"));
            this.getModel().setValue("lstbalance", balance.getBigDecimal("lstbalance"));
        }

    }
}
