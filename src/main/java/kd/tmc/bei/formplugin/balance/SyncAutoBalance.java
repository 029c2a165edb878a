/*
 * Drives a dialog where the user sets organizations, bank accounts, currencies and a date range
 * for an automatic balance sync. The three pickers form a cascade: org is limited to authorized
 * orgs whose bei010 parameter is "0", accountbank to accounts of the chosen orgs, and currency to
 * the currencies of the chosen accounts. Changing an upper field clears the fields below it. The
 * form is prefilled from the caller's companyIdList, and both dates are set to today. After a
 * successful "sync" operation, a message stored in the shared cache under the request's trace id
 * is handed back to the parent, and the dialog closes.
 */
package kd.tmc.bei.formplugin.balance;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.bei.common.helper.SyncAutoBalanceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcCacheHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SyncAutoBalance extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Static, so every instance shares it; afterDoOperation reads and then removes the entry keyed
     * by the current request's trace id.
     */
    private static final DistributeSessionlessCache cache = TmcCacheHelper.getSessionlessCacheInstance();

    private static final Log logger = LogFactory.getLog(SyncAutoBalance.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit accountBank = this.getControl("accountbank");
        accountBank.addBeforeF7SelectListener(this);
        BasedataEdit currency = this.getControl("currency");
        currency.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Object> companyIdList = (List) customParams.get("companyIdList");
        // Only the first company's bei010 value decides for the whole list, e.g. ids [100, 200]
        // with bei010 "0" for 100 puts both 100 and 200 into org whatever 200's own value is.
        if (EmptyUtil.isNoEmpty(companyIdList)) {
            // 第一个组织
            String first = String.valueOf(companyIdList.get(0));
            // 查询bei010参数
            if (!"".equals(first)) {
                String genBalanceWay = (String) TmcParameterHelper.getAppParameter(TmcAppEnum.BEI.getId(), Long.valueOf(first), "bei010");
                if ("0".equals(genBalanceWay)) {
                    // 赋值默认值组织
                    DynamicObject[] orgs = TmcDataServiceHelper.load(companyIdList.stream().map(s -> Long.parseLong(s.toString())).toArray(), EntityMetadataCache.getDataEntityType("bos_org"));
                    DynamicObjectCollection orgColls = TmcDataServiceHelper.generateMultiPropValue(this.getModel().getDataEntity(), "org", orgs);
                    // Set without a data-changed event, so propertyChanged does not run and does
                    // not clear accountbank or currency during setup.
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "org", orgColls);
                }
            }
        }
        // Both dates get the same value, so the default range is a single day.
        Date currentDate = DateUtils.getCurrentDate();
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "startdate", currentDate);
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "enddate", currentDate);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        switch (fieldName) {
            case "org":
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "accountbank", null);
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "currency", null);
                break;
            case "accountbank":
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "currency", null);
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // 根据xml中定义的属性名称进行判断
        String property = evt.getProperty().getName();
        // The org list is narrowed to orgs that are both authorized for the user and configured
        // with bei010 equal to "0".
        if ("org".equals(property)) {
            logger.info("进入SyncAutoBalance的F7方法");
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParam = showParameter.getListFilterParameter();
            List<QFilter> qFilters = filterParam.getQFilters();
            // 获取所有有权限的组织，再查各自的系统参数。
            AppParam param = new AppParam();
            param.setAppId(TmcAppEnum.BEI.getId());
            param.setViewType("08");
            long paraStartTime = System.currentTimeMillis();
            // 当前用户ID
            Long userId = RequestContext.get().getCurrUserId();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // Authorized bank orgs for the current user, the app of this form and the
            // bei_betransdetail_imp entity with the given permission item.
            List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, formShowParameter.getAppId(), "bei_betransdetail_imp", "47150e89000000ac");
            logger.info("有权限的所有组织ID:" + authOrgIds.toString());
            Map<String, Map<String, Object>> orgSystemParams = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(param, authOrgIds);
            long paraCostTime = System.currentTimeMillis() - paraStartTime;
            logger.info("查询参数耗时：" + paraCostTime);
            // An org is kept only if its parameter map exists, contains bei010 and that value
            // equals "0"; map keys are parsed back to Long, and if none qualify the set is empty
            // but the filter is still added.
            Set<Long> filterOrgIds = orgSystemParams.entrySet().stream().filter(e -> e.getValue() != null &&
                    e.getValue().containsKey("bei010") && StringUtils.equals((String) e.getValue().get("bei010"), "0"))
                    .map(t -> Long.valueOf(t.getKey())).collect(Collectors.toSet());
            logger.info("有权限的且系统参数为按照交易明细余额自动生成（导入触发）的组织ID:" + filterOrgIds.toString());
            // 组织包含这些的组织
            QFilter orgFilter = new QFilter("id", "in", filterOrgIds);
            // Appended to the list's existing filters, so it narrows them rather than replacing
            // them.
            qFilters.add(orgFilter);
        } else if ("accountbank".equals(property)) {
            // The account picker does not open until org is filled in, because the account filter
            // is built from the chosen orgs.
            boolean mustInput = TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "org");
            if (!mustInput) {
                evt.setCancel(true);
            } else {
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                ListFilterParameter filterParam = showParameter.getListFilterParameter();
                List<QFilter> qFilters = filterParam.getQFilters();

                // 银行组织
                DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
                // org is a multi-select collection; each row's fbasedataid holds the selected
                // organization.
                List<Long> orgIds = org.stream().map(s -> s.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                QFilter qFilter = SyncAutoBalanceHelper.getAccountBankQfilter(orgIds);
                qFilters.add(qFilter);
            }
        } else if ("currency".equals(property)) {
            // Currency likewise needs accountbank first, since the allowed currencies come from
            // the chosen accounts.
            boolean mustInput = TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "accountbank");
            if (!mustInput) {
                evt.setCancel(true);
            } else {
                // 币别：获取银行账户对应的币别。
                // 银行账户
                DynamicObjectCollection accountBank = (DynamicObjectCollection) this.getModel().getValue("accountbank");
                List<Long> accountIds = accountBank.stream().map(s -> s.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                // 查询条件
                QFilter qFilter = new QFilter("id", "in", accountIds);
                // One row comes back per account currency, and the Set removes duplicates, e.g.
                // account A with CNY and USD plus account B with CNY gives {CNY, USD}.
                DynamicObjectCollection accountBanks = QueryServiceHelper.query("bd_accountbanks", "currency.fbasedataid.id as currencyid", qFilter.toArray());
                Set<Long> currencyIds = accountBanks.stream().map(o -> o.getLong("currencyid")).collect(Collectors.toSet());
                // 查询条件
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                ListFilterParameter filterParam = showParameter.getListFilterParameter();
                List<QFilter> qFilters = filterParam.getQFilters();
                QFilter qCurrency = new QFilter("id", "in", currencyIds);
                qFilters.add(qCurrency);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 获取操作标识
        String operateKey = args.getOperateKey();
        // 校验
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess() || !"sync".equals(operateKey)) {
            return;
        } else {
            String traceId = RequestContext.get().getTraceId();
            // The message can be null when nothing was cached for this trace id; removing it
            // afterwards stops a later read from picking up a stale message.
            String messageStr =(String) cache.get("auto_balance_cache_message_list_"+traceId);
            Map<String, String> returnData = new HashMap<>(4);
            returnData.put("message", messageStr);
            cache.remove("auto_balance_cache_message_list_"+traceId);
            // Data goes to the parent before the dialog closes so that the parent receives it
            // under "message".
            getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
