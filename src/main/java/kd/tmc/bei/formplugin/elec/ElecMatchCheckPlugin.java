/*
 * Builds a check grid that compares, per bank account and business day, bank transaction details
 * with electronic receipts. fillPageData takes the list filters, adds an authorized-organization
 * filter when none is on company.id, and resolves the matching accounts from them. It then reads
 * the bizdate bounds and calls ElecMatchCheckHelper once per day, rewriting the "entryentity" rows
 * in one batch. Toolbar operations open the receipt list for a row, a download dialog, a match
 * dialog, or re-run the fill. Closing the download dialog with return data shows a notification.
 */
package kd.tmc.bei.formplugin.elec;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.bei.business.helper.ElecMatchCheckHelper;
import kd.tmc.bei.common.helper.OrgHelper;
import kd.tmc.bei.formplugin.balance.BalanceCheckViewList;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

public class ElecMatchCheckPlugin extends BalanceCheckViewList implements ItemClickListener {
    private static final Log logger = LogFactory.getLog(ElecMatchCheckPlugin.class);

    @Override
    public void fillPageData() {
        // Re-reads the filters kept in the page cache, so a refresh repeats the last query.
        fillPageData(getQFilterFromPagCache());
    }

    public void fillPageData(List<QFilter> qFilters) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        // 判断是否包含组织创建者过滤条件，没有则增加当前用户有电子回单权限的组织过滤
        checkAddOrg(qFilters);
        // Runs after checkAddOrg, so any organization filter added there already narrows the
        // accounts returned here.
        List<Long> allMatchAccount = getAllMatchAccount(qFilters);

        // A single-element list; andFilter on it returns just a copy of this one filter.
        List<QFilter> accountBankFilter = Collections.singletonList(new QFilter("id", "in", allMatchAccount));

        // acctMap and the predict-date map are built once and passed unchanged to every daily
        // helper call below.
        Map<Object, DynamicObject> acctMap = TmcDataServiceHelper.loadFromCache("am_accountbank",
                "id,name,company,bankaccountnumber,currency", new QFilter("id", "in", allMatchAccount).toArray());
        Map<Long, Date> acctBank_predictDate = AccountBankHelper.getAcctBankWithPredictDate(acctMap.values(), BankFuncEnum.RECEIPT.getValue());

        // With no bizdate filter, start and end both stay at today, so only one day is checked.
        Date startDate = DateUtils.getDataFormat(new Date(), true);
        Date endDate = startDate;
        // Only bizdate filters with ">=", "<" or "<=" move the range; any other operator, such as
        // "=", leaves the default in place.
        for (QFilter qFilter : qFilters) {
            logger.info("comm filter: " + qFilter.toString());
            String property = qFilter.getProperty();
            if ("bizdate".equals(property)) {
                Date tmp = (Date) qFilter.getValue();
                if (">=".equals(qFilter.getCP())) {
                    startDate = tmp;
                } else if ("<".equals(qFilter.getCP())) {
                    // An exclusive "<" bound is turned into an inclusive end day through
                    // DateUtils.getLastDay before the loop, which treats the end as inclusive.
                    endDate = DateUtils.getLastDay(tmp, 1);
                } else if ("<=".equals(qFilter.getCP())) {
                    endDate = tmp;
                }
            }
        }

        // 结束日期不新于今天
        Date today = DateUtils.getDataFormat(new Date(), true);
        // Clamps the end to today. If the start is later than the end, the loop runs zero times
        // and the grid is emptied.
        endDate = endDate.after(today)? today : endDate;

        List<Map<String, Object>> allBalanceRecord = new ArrayList<>(16);
        // One helper call per day, both ends included; a range of day D to day D+2 makes three
        // calls, with results appended in date order.
        while (startDate.compareTo(endDate) <= 0) {
            // 实时查询不分页，可能有内存溢出风险
            List<QFilter> dateFilter = new ArrayList<>(10);
            // 过滤账号、日期
            dateFilter.add(new QFilter("accountbank.id", "in", allMatchAccount));
            dateFilter.add(new QFilter("bizdate", "=", startDate));
            // andFilter works on copies, so each call gets freshly combined filters rather than
            // the same objects again.
            allBalanceRecord.addAll(ElecMatchCheckHelper.getAllElecRecord(startDate, andFilter(accountBankFilter), andFilter(dateFilter), acctMap, acctBank_predictDate));
            startDate = DateUtils.getNextDay(startDate, 1);
        }
        // 重新加载分录
        model.deleteEntryData("entryentity");
        // beginInit and endInit wrap the batch insert, and updateView then pushes the new rows to
        // the grid.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        // The field order here must match the value order in each addRow array below, or values
        // land in the wrong columns.
        vs.addField("company");
        vs.addField("accountbank");
        vs.addField("bank");
        vs.addField("currency");
        vs.addField("bizdate");
        vs.addField("detailcount");
        vs.addField("detailmatchcount");
        vs.addField("detaildebittotal");
        vs.addField("detailcredittotal");
        vs.addField("eleccount");
        vs.addField("elecmatchcount");
        vs.addField("elecdebittotal");
        vs.addField("eleccredittotal");
        vs.addField("debitbalance");
        vs.addField("creditbalance");
        vs.addField("checkresult");
        vs.addField("checkresultdesc");
        for (Map<String, Object> data : allBalanceRecord) {
            // A key missing from the helper's map gives a null cell for that field.
            vs.addRow(new Object[]{
                    data.get("company"),
                    data.get("accountbank"),
                    data.get("bank"),
                    data.get("currency"),
                    data.get("bizdate"),
                    data.get("detailcount"),
                    data.get("detailmatchcount"),
                    data.get("detaildebittotal"),
                    data.get("detailcredittotal"),
                    data.get("eleccount"),
                    data.get("elecmatchcount"),
                    data.get("elecdebittotal"),
                    data.get("eleccredittotal"),
                    data.get("debitbalance"),
                    data.get("creditbalance"),
                    data.get("checkresult"),
                    data.get("checkresultdesc")
            });
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Combines the list with AND, starting from a copy of the first entry. The list must not be
     * empty, since get(0) throws on an empty list.
     */
    private QFilter andFilter (List<QFilter> filters) {
        QFilter first = filters.get(0).copy();
        for (int i = 1; i < filters.size(); i++) {
            first.and(filters.get(i).copy());
        }
        return first;
    }

    private void checkAddOrg(List<QFilter> qFilters) {
        // Only a filter whose property is exactly "company.id" counts as an existing organization
        // condition.
        boolean hasOrg = qFilters.stream().anyMatch(t -> "company.id".equals(t.getProperty()));
        if (!hasOrg) {
            // Asks OrgHelper for the organizations the current user is authorized for on the
            // "bei_elecreceipt" entity. A null result adds no filter, leaving the query
            // unrestricted by organization.
            QFilter filter = OrgHelper.getQFilterAuthorizedOrgId(RequestContext.get().getCurrUserId(), "bei", "bei_elecreceipt", "47150e89000000ac", "company.id");
            if (filter != null) {
                qFilters.add(filter);
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("viewelec".equals(operateKey)) {
            IDataModel model = this.getModel();
            int[] rows = ((EntryGrid) this.getControl("entryentity")).getSelectRows();
            // Uses the selected row only when exactly one is selected; with none or several, the
            // grid's current row is used instead.
            DynamicObject row = model.getEntryRowEntity("entryentity", rows != null && rows.length == 1 ? rows[0] : model.getEntryCurrentRowIndex("entryentity"));
            showElecViewForm(row);
        } else if ("syncelec".equals(operateKey)) {
            showSyncElecForm();
        } else if ("matchelec".equals(operateKey)) {
            showMatchElecForm();
        } else if ("refresh".equals(operateKey)) {
            // Rebuilds the whole grid from the cached filters.
            this.fillPageData();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent args) {
        super.closedCallBack(args);
        String actionId = args.getActionId();
        // 下载电子回单弹窗关闭
        if (StringUtils.equals(actionId, "bei_synelecreceipt")) {
            // Closing the dialog without return data shows nothing.
            if (null != args.getReturnData()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("已开始下载电子回单，请稍候。", "ElecReceiptList_1", "tmc-bei-formplugin", new Object[0]));
            }
        }
    }

    private void showElecViewForm(DynamicObject row) {
        int elecCount = row.getInt("eleccount");
        // A row with zero receipts stops here with a tip, so no empty list page is opened.
        if (elecCount == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("无电子回单。", "ElecMatchCheckPlugin_1", "tmc-bei-formplugin", new Object[0]));
            return;
        }
        Long company = row.getLong("company.id");
        String accountbank = String.valueOf(row.getLong("accountbank.id"));
        Date bizdate = row.getDate("bizdate");
        String bizdateStr = DateUtils.formatString(bizdate, "yyyy-MM-dd");
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("bei_elecreceipt");
        showParameter.setFormId("bos_list");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The list is told not to apply its default filters and receives company, account and the
        // yyyy-MM-dd day as string parameters to filter on.
        showParameter.setCustomParam("setDefaultFilters", false);
        showParameter.setCustomParam("company.id", company.toString());
        showParameter.setCustomParam("accountbank.id", accountbank);
        showParameter.setCustomParam("bizdate", bizdateStr);
        this.getView().showForm(showParameter);
    }

    private void showSyncElecForm() {
        EntryGrid entry = this.getControl("entryentity");
        int[] rows = entry.getSelectRows();
        // More than one selected row is rejected. With no selection, the dialog opens without
        // preset dates or account.
        if (Objects.nonNull(rows) && rows.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行处理。", "ElecMatchCheckPlugin_0", "tmc-bei-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showForm = new FormShowParameter();
        showForm.setFormId("bei_synelecreceipt");
        showForm.getOpenStyle().setShowType(ShowType.Modal);
        showForm.setCloseCallBack(new CloseCallBack(this, "bei_synelecreceipt"));
        if (Objects.nonNull(rows) && 1 == rows.length) {
            IDataModel model = this.getModel();
            DynamicObject row = model.getEntryRowEntity("entryentity", rows[0]);
            DynamicObject account = row.getDynamicObject("accountbank");
            // 账户是否为银企联账号
            boolean isBankInterface = account.getBoolean("issetbankinterface");
            Date date = row.getDate("bizdate");
            String dateStr = DateUtils.formatString(date, "yyyy-MM-dd");
            // One selected row presets both start and end to that row's day.
            showForm.setCustomParam("startdate", dateStr);
            showForm.setCustomParam("enddate", dateStr);
            // The account id is preset only for an account flagged as bank-interface; otherwise
            // the dialog gets the dates alone.
            if (isBankInterface) {
                long accountId = row.getDynamicObject("accountbank").getLong("id");
                showForm.setCustomParam("accountbank", String.valueOf(accountId));
            }
        }
        this.getView().showForm(showForm);
    }

    private void showMatchElecForm() {
        Set<Long> sendIds = new HashSet<>(16);
        Set<Long> accountbanks = new HashSet<>(16);
        EntryGrid entry = this.getControl("entryentity");
        // 已选行，未选中整个实体
        int[] rows = entry.getSelectRows();
        IDataModel model = this.getModel();
        List<DynamicObject> selectedRows;
        // With nothing selected, every grid row is treated as selected.
        if (rows == null || rows.length == 0) {
            selectedRows = model.getEntryEntity("entryentity");
        } else {
            // 构造对象集合与实体集合处理一致
            selectedRows = new ArrayList<>(rows.length);
            for (int idx : rows) {
                selectedRows.add(model.getEntryRowEntity("entryentity", idx));
            }
        }
        // Keeps rows with more receipts than matched receipts and a non-null account, building
        // (account = pk AND bizdate = day) for each and OR-ing them together. For example, a row
        // with 5 receipts and 5 matched is dropped, while one with 3 and 1 is kept.
        Optional<QFilter> receiptOption = selectedRows.stream().filter(t -> (t.getLong("eleccount") > t.getLong("elecmatchcount")) && (Objects.nonNull(t.get("accountbank")))).map(t -> new QFilter("accountbank", "=", t.getDynamicObject("accountbank").getPkValue()).and("bizdate", "=", t.get("bizdate"))).reduce((p, q) -> p.or(q));
        if (!receiptOption.isPresent()) {
            this.getView().showTipNotification(ResManager.loadKDString("所选单据全部已匹配交易明细的数据，请重新选择。", "ElecReceiptFileList_0", "tmc-bei-formplugin", new Object[0]));
            return;
        }
        // The row counts decide which account-days are queried, but each receipt's own ismatch
        // flag decides whether it is sent; matched ones are skipped.
        DynamicObjectCollection receipts = QueryServiceHelper.query("bei_elecreceipt", "id,accountbank,ismatch", receiptOption.get().toArray());
        for (DynamicObject receipt : receipts) {
            if (receipt.getBoolean("ismatch")) {
                continue;
            }
            accountbanks.add(receipt.getLong("accountbank"));
            sendIds.add(receipt.getLong("id"));
        }
        // Every receipt found may already be matched, so this second empty check is needed even
        // after the first.
        if (sendIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("所选单据全部已匹配交易明细的数据，请重新选择。", "ElecReceiptFileList_0", "tmc-bei-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showForm = new FormShowParameter();
        // The sets remove duplicate ids and accounts, and fastjson serializes them as JSON arrays
        // for the "bei_receiptmatch" modal form.
        String idsJson = JSON.toJSONString(sendIds);
        String accountbanksJson = JSON.toJSONString(accountbanks);
        showForm.setCustomParam("ids", idsJson);
        showForm.setCustomParam("accountbanks", accountbanksJson);
        showForm.setFormId("bei_receiptmatch");
        showForm.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showForm);
    }

}
