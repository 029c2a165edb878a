/*
 * Shows a grid of daily balance-reconciliation rows, one per account and business date, and lets
 * the user correct them. fillPageData rebuilds the grid. It reads the filters cached on the page
 * and adds the user's authorized-organization filter when no company filter is present. It then
 * resolves the matching bank accounts and calls BalanceCheckErrorHelper once for each day in the
 * date range. beforeDoOperation sends each toolbar operation to a handler that checks the selected
 * rows or opens another form. afterDoOperation reloads the grid after a successful online balance
 * query, or opens the transaction-detail list for the current row. The grid's selected row indexes
 * are the state these handlers share.
 */
package kd.tmc.bei.formplugin.detail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.bei.business.helper.BalanceCheckErrorHelper;
import kd.tmc.bei.common.helper.OrgHelper;
import kd.tmc.bei.common.property.BankOnLineUpdateInfo;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.bei.formplugin.balance.BalanceCheckViewList;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 对账明细矫正
 */
public class CheckDetailCorrectPlugin extends BalanceCheckViewList implements ItemClickListener {
    private static final Log logger = LogFactory.getLog(CheckDetailCorrectPlugin.class);

    /**
     * 获取选择的信息包括最小最大的日期，账户等
     *
     */
    private Set<BankOnLineUpdateInfo> getSelectedInfos() {
        // Returns null, not an empty set, when nothing is selected. Callers must check for that.
        IDataModel model = this.getModel();
        EntryGrid entry = this.getControl("entryentity");
        int[] rows = entry.getSelectRows();
        if (rows == null || rows.length == 0) {
            return null;
        }
        Set<Date> dateSet = new HashSet<>(10);
        for (int index : rows) {
            Date bizDate = (Date) model.getValue("bizdate", index);
            dateSet.add(bizDate);
        }
        // Every info object gets the same date window, from the earliest to the latest business
        // date among the selected rows. For example, rows dated day 3 and day 7 both carry start
        // day 3 and end day 7, even though each row covers a single day.
        Date startdate = dateSet.stream().min(Comparator.comparing(s -> s)).orElse(null);
        Date enddate = dateSet.stream().max(Comparator.comparing(s -> s)).orElse(null);
        Set<BankOnLineUpdateInfo> filters = new HashSet<>(rows.length);
        for (int index : rows) {
            Long orgId = (Long) model.getValue("org_id", index);
            Long accountbankId = (Long) model.getValue("accountbank_id", index);
            Long bankId = (Long) model.getValue("bank_id", index);
            Long currencyId = (Long) model.getValue("currency_id", index);
            BigDecimal lstbalance = (BigDecimal) model.getValue("lstbalance", index);
            BigDecimal amount = (BigDecimal) model.getValue("amount", index);
            BigDecimal balance = (BigDecimal) model.getValue("balance", index);
            BankOnLineUpdateInfo bankOnLineUpdateInfo = new BankOnLineUpdateInfo(orgId, bankId, accountbankId, currencyId,
                    lstbalance, amount, balance, startdate, enddate);
            bankOnLineUpdateInfo.setAccountbankId(accountbankId);
            filters.add(bankOnLineUpdateInfo);
        }

        return filters;
    }


    /**
     * 明细查询
     */
    private void showTransDetailQueryFrm() {
        // Opens the transaction-detail import list in a new main tab, with no filter or parameter
        // taken from this grid.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("bei_betransdetail_imp");
        showParameter.setFormId("bos_list");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getPageId();
        this.getView().showForm(showParameter);
    }


    /**
     * 修改余额参数
     */
    private void modifyDataClick() {
        // getSelectedIdList has already shown the "select data" tip when it returns null, so this
        // method returns without a second message.
        List<Long> idList = getSelectedIdList();
        if (null == idList || idList.size() == 0) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bei_modifydata");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Set<BankOnLineUpdateInfo> selectedInfos = getSelectedInfos();
        if (selectedInfos == null) {
            selectedInfos = new HashSet<>();
        }
        List<BankOnLineUpdateInfo> selectedInfoList = new ArrayList<>(selectedInfos);
        // The infos are converted to a list and then to a JSON string, because custom parameters
        // are carried as serialized values. An empty selection still sends an empty JSON list.
        showParameter.setCustomParam("selectedInfos", SerializationUtils.toJsonString(selectedInfoList));
        this.getView().showForm(showParameter);
    }

    /**
     * 余额在线查询
     */
    private void balanceOnlineQuery(FormOperate operate, BeforeDoOperationEventArgs args) {

        // Cancelling the args stops the platform operation itself, not just this handler. Each
        // failed check therefore prevents the online query from being sent.
        List<Long> idList = getSelectedIdList();
        if (null == idList || idList.size() == 0) {
            args.setCancel(true);
            return;
        }
        // 限制一次请求获取数据为5条
        if (idList.size() > 5) {
            this.getView().showTipNotification(new BeiBizResource().getMaxSelectColInfoMsg());
            args.setCancel(true);
            return;
        }
        EntryGrid entry = this.getControl("entryentity");
        int[] rows = entry.getSelectRows();
        StringBuilder noSetBankInterfaceBankNo = new StringBuilder();
        // Collects the account numbers of every selected row whose account has no bank interface
        // configured. Bank interface here means the issetbankinterface flag on the account. For
        // example, two such accounts A and B give "A,B" after the trailing comma is removed, and
        // one combined tip is shown.
        for (int i : rows) {
            DynamicObject accountbank = (DynamicObject) this.getModel().getValue("accountbank", i);
            boolean isSetBankInterface = accountbank.getBoolean("issetbankinterface");
            if (!isSetBankInterface) {
                String bankaccountnumber = accountbank.getString("bankaccountnumber");
                noSetBankInterfaceBankNo.append(bankaccountnumber).append(',');
            }
        }
        if (noSetBankInterfaceBankNo.length() > 0) {
            String no = noSetBankInterfaceBankNo.substring(0, noSetBankInterfaceBankNo.length() -1);
            this.getView().showTipNotification(String.format(new BeiBizResource().getNotSetBankintErface(), no));
            args.setCancel(true);
            return;
        }
        List<Integer> selected = new ArrayList<>(rows.length);
        // The variable is rewritten on every pass, and only the last write, holding all the
        // selected indexes, matters. The operation reads "selected" as a JSON array of grid row
        // indexes, and reads "query" set to "amount".
        for (int index : rows) {
            selected.add(index);
            operate.getOption().setVariableValue("selected", SerializationUtils.toJsonString(selected.toArray(new Integer[0])));
            operate.getOption().setVariableValue("query", "amount");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "balanceonlinequery":
                balanceOnlineQuery(operate, args);
                break;
            // Refresh rebuilds the grid here, before the operation runs, instead of waiting for
            // its result.
            case "refresh":
                fillPageData();
                break;
            case "modifybalance":
                modifyDataClick();
                break;
            case "importdetail":
                showTransDetailQueryFrm();
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The grid is reloaded only when the operation reports success. A failed query leaves the
        // old rows and shows no success message.
        if (StringUtils.equals(operateKey, "balanceonlinequery") && args.getOperationResult().isSuccess()) {
            fillPageData();
            this.getView().showSuccessNotification(ResManager.loadKDString("更新成功。", "CheckDetailCorrectPlugin_1", "tmc-bei-formplugin", new Object[0]));
        } else if (StringUtils.equals(operateKey, "transdetail")) {//账户行明细
            List<QFilter> qFilters = new ArrayList<>(2);

            ListShowParameter showParameter = new ListShowParameter();
            IDataModel model = this.getModel();
            // Uses the grid's current row, not the checkbox selection, so the detail list always
            // follows the row the user is focused on.
            DynamicObject row = model.getEntryRowEntity("entryentity", model.getEntryCurrentRowIndex("entryentity"));
            Long company = row.getLong("org.id");
            Long accountbank = row.getLong("accountbank.id");
            Long currency = row.getLong("currency.id");
            Date bizdate = row.getDate("bizdate");

            // 没有明细 则显示提示信息
            int count = row.getInt("count");

            // 获取参数
            if (EmptyUtil.isNoEmpty(company)) {
                // Company and account are passed as string custom parameters for the list to read.
                // Currency becomes a list QFilter instead. Null values are left out.
                showParameter.setCustomParam("company.id", company.toString());
            }
            if (EmptyUtil.isNoEmpty(currency)) {
                qFilters.add(new QFilter("currency.id", "=", currency));
            }
            if (EmptyUtil.isNoEmpty(accountbank)) {
                showParameter.setCustomParam("accountbank.id", accountbank.toString());
            }

            // A row whose detail count is zero shows a tip and opens no form, which avoids an
            // empty list page.
            if (count == 0) {
                this.getView().showTipNotification(new BeiBizResource().getNoDetails());
            } else {
                // The business date is sent as yyyy-MM-dd text, so the list receives a plain day
                // string rather than a Date.
                if (Objects.nonNull(bizdate)) {
                    showParameter.setCustomParam("bizdate", DateUtils.formatString(bizdate, "yyyy-MM-dd"));
                }
                showTemplateEditForm(showParameter, qFilters);
            }
        }
    }

    /**
     * 显示表单
     * @param showParameter
     * @param qFilters
     */
    private void showTemplateEditForm(ListShowParameter showParameter, List<QFilter> qFilters) {
        showParameter.setBillFormId("bei_transdetail");
        showParameter.setFormId("bos_list");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The given filters are added to the list's existing filter collection, so they apply on
        // top of any defaults already there. The source marker lets the opened list know it was
        // launched from this page.
        List<QFilter> qFiltersCol = showParameter.getListFilterParameter().getQFilters();
        qFiltersCol.addAll(qFilters);
        showParameter.getPageId();
        showParameter.setCustomParam("source", "bei_checkdetailcorrect");
        this.getView().showForm(showParameter);
    }

    /**
     * Shows a tip and returns null when no row is selected. Otherwise it returns the id of each
     * selected row, in selection order.
     */
    protected List<Long> getSelectedIdList() {
        EntryGrid entry = this.getControl("entryentity");
        int[] rows = entry.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CheckDetailCorrectPlugin_0", "tmc-bei-formplugin", new Object[0]));
            return null;
        }
        List<Long> idList = new ArrayList<>(rows.length);
        for (int index : rows) {
            idList.add((Long) this.getModel().getValue("id", index));
        }
        return idList;
    }

    @Override
    public void fillPageData() {

        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();

        // The order matters: the organization filter must be added before getAllMatchAccount runs,
        // so the accounts are limited to the orgs the user may see.
        List<QFilter> qFilters = getQFilterFromPagCache();
        // 如果没有过滤组织 默认过滤当前用户的权限
        checkAddOrg(qFilters);
        // 获取账户
        List<Long> allMatchAccount = getAllMatchAccount(qFilters);

        // 将获取到的所有账户作为后续过滤账户条件
        List<QFilter> accountBankFilter = Collections.singletonList(new QFilter("id", "in", allMatchAccount));

        // The account records and the predicted-date map are loaded once, before the day loop, and
        // reused for every date.
        Map<Object, DynamicObject> acctMap = TmcDataServiceHelper.loadFromCache("am_accountbank",
                "id,name,company,bankaccountnumber,currency",
                new QFilter("id", "in", allMatchAccount).toArray());
        // 获取各账户对应的起息日
        Map<Long, Date> acctBank_predictDate = AccountBankHelper.getAcctBankWithPredictDate(acctMap.values(), BankFuncEnum.QUERY.getValue());

        // 默认起止日期为当天
        Date startDate = DateUtils.getDataFormat(new Date(), true);
        Date endDate = startDate;
        // Each bizdate filter narrows the default range, which is today only. ">=" sets the start
        // and "<=" sets the end directly. For "<", the bound is converted with
        // DateUtils.getLastDay because the loop below treats endDate as inclusive. Filters on
        // other properties do not affect the range.
        for (QFilter qFilter : qFilters) {
            logger.info("comm filter: " + qFilter.toString());
            String property = qFilter.getProperty();
            if ("bizdate".equals(property)) {
                Date tmp = (Date) qFilter.getValue();
                if (">=".equals(qFilter.getCP())) {
                    startDate = tmp;
                    continue;
                }
                if ("<".equals(qFilter.getCP())) {
                    endDate = DateUtils.getLastDay(tmp, 1);
                    continue;
                }
                if ("<=".equals(qFilter.getCP())) {
                    endDate = tmp;
                }
            }
        }

        // 获取当前日期, 保证查询日期不超过当前日期
        Date today = DateUtils.getDataFormat(new Date(), true);
        // Capping the end date at today means no future day is ever queried. If the start date is
        // later than the capped end, the loop does not run and the grid is left empty.
        endDate = endDate.after(today) ? today : endDate;

        // 获取对账记录
        List<Map<String, Object>> allBalanceRecord = new ArrayList<>(16);
        // 按照日期和起息日配置信息来核对流水
        while(startDate.compareTo(endDate) <= 0) {
            // 搜索指定时间下的数据
            List<QFilter> dateFilter = new ArrayList<>(10);
            dateFilter.add(new QFilter("accountbank.id", "in", allMatchAccount));
            dateFilter.add(new QFilter("bizdate", "=", startDate));
            allBalanceRecord.addAll(BalanceCheckErrorHelper.getAllBalanceRecord(startDate, andFilter(accountBankFilter), andFilter(dateFilter),
                    acctMap, acctBank_predictDate));
            startDate = DateUtils.getNextDay(startDate, 1);
        }
        // Old rows are deleted, and the new rows are batch-created between beginInit and endInit.
        // The order of the fields added to vs must match the position of each value in the addRow
        // arrays.
        model.deleteEntryData("entryentity");
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("id");
        vs.addField("org");
        vs.addField("bank");
        vs.addField("accountbank");
        vs.addField("currency");
        vs.addField("bizdate");
        vs.addField("count");
        vs.addField("lstbalance");
        vs.addField("amount");
        vs.addField("debittotal");
        vs.addField("credittotal");
        vs.addField("balance");
        vs.addField("result");
        vs.addField("resulttype");
        vs.addField("datasource");
        vs.addField("detailupdatetime");
        vs.addField("balanceupdatetime");
        vs.addField("lstbalanceupdatetime");
        vs.addField("lstdatasource");
        vs.addField("resultinfo");

        for (Map<String, Object> data : allBalanceRecord) {
            // The helper's map keys differ from the grid field names. For example, company fills
            // org, checkresult fills result and detailtime fills detailupdatetime. The id and
            // resulttype fields are always left null.
            vs.addRow(new Object[]{
                    // id
                    null,
                    // org
                    data.get("company"),
                    // bank
                    data.get("bank"),
                    // accountbank
                    data.get("accountbank"),
                    // currency
                    data.get("currency"),
                    // bizdate
                    data.get("bizdate"),
                    // count
                    data.get("count"),
                    // lstbalance 日初余额
                    data.get("lstbalance"),
                    // amount 日发生
                    data.get("amount"),
                    // debittotal 日收入
                    data.get("debittotal"),
                    // credittotal 日付出
                    data.get("credittotal"),
                    // balance 日终余额
                    data.get("balance"),
                    // result - 差异
                    data.get("checkresult"),
                    // resulttype
                    null,
                    // datasource 数据来源
                    data.get("datasource"),
                    // detailupdatetime 流水最后更新时间
                    data.get("detailtime"),
                    // balanceupdatetime 余额最后更新时间 - 日终
                    data.get("balancetime"),
                    // lstbalanceupdatetime 余额最后更新时间 - 日初
                    data.get("lstbalancetime"),
                    // lstdatasource
                    data.get("lstdatasource"),
                    // resultinfo 对账结果-文本展示
                    data.get("checkresultdesc")
            });
        }

        model.batchCreateNewEntryRow("entryentity", vs);

        model.endInit();
        this.getView().updateView("entryentity");
    }

    private QFilter andFilter(List<QFilter> filters) {
        // Copies the first filter and ANDs copies of the rest onto it, so the caller's filters are
        // never changed. The list must not be empty, because get(0) would throw.
        QFilter first = filters.get(0).copy();
        for (int i = 1; i < filters.size(); i++) {
            first.and(filters.get(i).copy());
        }
        return first;
    }
    /**
     * 检查是否 已经配置过了组织
     * @param qFilters
     */
    private void checkAddOrg(List<QFilter> qFilters) {
        // The authorized-organization filter is added only when the user has not already filtered
        // by company.id. If OrgHelper returns null, the list is left unchanged and no org
        // restriction is added here.
        boolean hasOrg = qFilters.stream().anyMatch(t -> "company.id".equals(t.getProperty()));
        if (!hasOrg) {
            QFilter filter = OrgHelper.getQFilterAuthorizedOrgId(RequestContext.get().getCurrUserId(), "bei",
                    "bei_bankbalance", "47150e89000000ac", "company.id");
            if (filter != null) {
                qFilters.add(filter);
            }
        }
    }

    @Override
    protected List<QFilter> getQFilterFromPagCache() {
        // The page cache holds a JSON list of serialized QFilter strings. Missing or empty cache
        // text gives an empty list, which means no user filters.
        List<QFilter> filters = new ArrayList<>();
        String qfiltersStr = getPageCache().get("qfilters");
        if (EmptyUtil.isEmpty(qfiltersStr)) {
            return filters;
        }
        List<String> fromJsonStringToList = SerializationUtils.fromJsonStringToList(qfiltersStr, String.class);

        for (String qfilterStr : fromJsonStringToList) {
            QFilter qfilter = QFilter.fromSerializedString(qfilterStr);
            // Only filters with a meaningful value are kept. List values must be non-empty, Date
            // values are always kept, and String values need more than one character, so a
            // one-character value such as "A" is dropped. Values of any other type, such as
            // numbers, are dropped as well.
            if (qfilter.getValue() instanceof List) {
                if (((ArrayList) qfilter.getValue()).size() > 0) {
                    filters.add(qfilter);
                }
            } else if (qfilter.getValue() instanceof Date) {
                filters.add(qfilter);
            } else if (qfilter.getValue() instanceof String) {
                if (((String) qfilter.getValue()).length() > 1) {
                    filters.add(qfilter);
                }
            }
        }
        return filters;
    }

}
