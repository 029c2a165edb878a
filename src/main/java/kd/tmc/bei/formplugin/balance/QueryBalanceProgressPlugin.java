/*
 * Form plugin for a balance-query progress dialog. Each progress-bar poll reads the scheduled task
 * whose id comes from the "taskid" custom param or the page cache. It appends one entry row per
 * queried day for each bei_queryrequest of that task not yet shown, links the first bank log of
 * each request, and fills balance figures from bei_bankbalance for successful requests. The
 * page-cache flag "isLoadFinish" keeps the bar at 99 for one more poll after the task reports 100,
 * so the final requests are loaded before the bar completes. Operation-column items are locked on
 * rows without a bank log, and "querybanklog" opens the linked log modally.
 */
package kd.tmc.bei.formplugin.balance;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.tmc.bei.common.enums.QueryRequestStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 查询余额进度条
 */
public class QueryBalanceProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
    /**
     * The same key is looked up first in the form's custom params and then in the page cache.
     */
    private static final String CACHEKEY_TASKID = "taskid";
    @Override
    public void registerListener(EventObject e) {
        // Registering as listener makes the bar call onProgress on each poll. The cancel button
        // only closes the dialog.
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.addProgressListener(this);
        this.addClickListeners("btncancel");
    }

    @Override
    public void initialize() {
        EntryGrid entryGrid = getControl("entry");
        // Every item of operationcolumnap is locked on rows whose banklogid is empty, so the log
        // action cannot be used where there is no log to open.
        entryGrid.addPackageDataListener(pkEvent -> {
            Object bankLogId = pkEvent.getRowData().get("banklogid");
            if (pkEvent.getSource() instanceof OperationColumn && EmptyUtil.isEmpty(bankLogId)) {
                if ("operationcolumnap".equalsIgnoreCase(((OperationColumn)pkEvent.getSource()).getKey())) {
                    List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                    for (OperationColItem operationColItem : operationColItems) {
                        operationColItem.setLocked(true);
                    }
                }
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String taskId = this.getTaskId();
        // 查询完成标志
        this.getPageCache().put("isLoadFinish","0");
        if (EmptyUtil.isNoEmpty(taskId)) {
            this.updateQueryResult(taskId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar bar = this.getControl("progressbarap");
        // Starting the bar begins the periodic onProgress calls that drive all later loading.
        bar.start();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        String taskId = this.getTaskId();
        if (EmptyUtil.isEmpty(taskId)) {
            return;
        }
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // Trace: on the first poll where the task reports 100, the flag is "0", so the else branch
        // loads results, sets the flag to "1" and reports 99. On the next poll the task has ended
        // and the flag is "1", so the bar reports 100 without loading. While progress is 100 but
        // the task has not ended, each poll keeps loading and reporting 99.
        if((taskInfo.getProgress()==100)&&taskInfo.isTaskEnd()&&!"0".equals(getPageCache().get("isLoadFinish"))){
            progressEvent.setProgress(100);
        }else {
            this.updateQueryResult(taskId);
            if (taskInfo.getProgress() == 100) {
                this.getPageCache().put("isLoadFinish","1");
                progressEvent.setProgress(99);
            }else {
                progressEvent.setProgress(taskInfo.getProgress());
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        if ("btncancel".equals(c.getKey())) {
            this.getView().close();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("querybanklog".equals(operateKey)) {
            EntryGrid entryGrid = getControl("entry");
            // The focused grid row indexes the model entry. The bank log opens only when that row
            // carries a non-empty banklogid.
            int focusRow = entryGrid.getEntryState().getFocusRow();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry");
            DynamicObject row = entryEntity.get(focusRow);
            long bankLogId = row.getLong("banklogid");
            if (EmptyUtil.isNoEmpty(bankLogId)) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("bei_banklog");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setPkId(bankLogId);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * 更新查询结果
     * @param taskId    任务ID
     */
    private void updateQueryResult(String taskId) {
        // Loading is incremental. Requests already shown, matched by requestid, are excluded with
        // "not in", so each poll adds only new requests, ordered by account, currency and begin
        // date.
        IDataModel model = this.getModel();
        DynamicObjectCollection entry = model.getEntryEntity("entry");
        // 获取存在的操作请求ID
        List<Long> existRequests = entry.stream().map(r -> r.getLong("requestid")).collect(Collectors.toList());
        DynamicObjectCollection queryRequestRecords = QueryServiceHelper.query("bei_queryrequest", "id,accountbank.fbasedataid.id accountbank,currency.id currency,begindate,enddate,"
                + "status,exception,publishtime,task.creator.id queryer", new QFilter[]{new QFilter("task", "=", Long.valueOf(taskId)).and("id", "not in", existRequests)}, "accountbank,currency,begindate");
        if (EmptyUtil.isEmpty(queryRequestRecords)) {
            return;
        }
        List<Object> requestIds = queryRequestRecords.stream().map(r -> r.get("id")).distinct().collect(Collectors.toList());
        // 查询银行日志
        DynamicObjectCollection banklogs = QueryServiceHelper.query("bei_banklog", "id,requestid", new QFilter[]{new QFilter("requestid", "in", requestIds)});
        // Logs are grouped by request id, and only the first log of each group is linked to the
        // rows.
        Map<Long, List<DynamicObject>> banklogMap = banklogs.stream().collect(Collectors.groupingBy(b -> b.getLong("requestid")));
        // 查询人提取
        Long queryerId = queryRequestRecords.get(0).getLong("queryer");
        // 银行账户
        Map<Object, DynamicObject> account = TmcDataServiceHelper.loadFromCache(queryRequestRecords.stream().map(r -> r.getLong("accountbank")).distinct().toArray(), "am_accountbank");
        // 币别
        Map<Object, DynamicObject> currency = TmcDataServiceHelper.loadFromCache(queryRequestRecords.stream().map(r -> r.getLong("currency")).distinct().toArray(), "bd_currency");
        // 查询人
        Map<Object, DynamicObject> queryer = TmcDataServiceHelper.loadFromCache(new Object[]{queryerId}, "bos_user");
        // 成功的记录集合，用于更新余额
        Set<Long> accountIds = new HashSet<>(16), currencyIds = new HashSet<>(16);
        Set<Date> dates = new HashSet<>(16);
        List<Integer> rowIndexes = new ArrayList<>(10);
        for (DynamicObject record : queryRequestRecords) {
            Long accountId = record.getLong("accountbank"), currencyId = record.getLong("currency"), requestId = record.getLong("id");
            String status = record.getString("status");
            Date startDate = record.getDate("begindate"), endDate = record.getDate("enddate");
            // 从开始日期到结束日期遍历，生成单据体
            List<Date> queryDates = new ArrayList<>(10);
            // The range is inclusive. A request from day 1 to day 3 yields three dates and three
            // rows. An end date before the begin date yields no rows for that request.
            for (; endDate.compareTo(startDate) >= 0; startDate = DateUtils.getNextDay(startDate, 1)) {
                queryDates.add(startDate);
            }
            for (Date date : queryDates) {
                int newEntryRow = this.getModel().createNewEntryRow("entry");
                model.setValue("accountbank", account.get(accountId), newEntryRow);
                model.setValue("currency", currency.get(currencyId), newEntryRow);
                model.setValue("date", date, newEntryRow);
                model.setValue("requestid", requestId, newEntryRow);
                model.setValue("queryer", queryer.get(queryerId), newEntryRow);
                model.setValue("querytime", record.getDate("publishtime"), newEntryRow);
                model.setValue("status", status, newEntryRow);
                model.setValue("resultinfo", record.getString("exception"), newEntryRow);
                if (banklogMap.containsKey(requestId)) {
                    model.setValue("banklogid", banklogMap.get(requestId).get(0).getLong("id"), newEntryRow);
                }
                // Accounts, currencies and dates are unions over all successful requests, so the
                // balance query covers their cross product. Each row is then matched individually.
                if (QueryRequestStatusEnum.SUCCESS.getValue().equals(status)) {
                    accountIds.add(accountId);
                    currencyIds.add(currencyId);
                    dates.addAll(queryDates);

                    rowIndexes.add(newEntryRow);
                }
            }
        }
        this.getView().updateView("entry");

        this.updateBankBalance(accountIds, currencyIds, dates, rowIndexes);
    }

    /**
     * 更新银行余额
     * @param accountIds    银行账户ID
     * @param currencyIds   币别ID
     * @param dates         日期
     * @param rowIndexes    行索引
     */
    private void updateBankBalance(Set<Long> accountIds, Set<Long> currencyIds, Set<Date> dates, List<Integer> rowIndexes) {
        IDataModel model = this.getModel();
        DynamicObjectCollection entry = model.getEntryEntity("entry");
        // The query spans every combination of the collected accounts, currencies and dates.
        // Descending modifytime order makes findFirst pick the most recently modified balance when
        // several match the same account, currency and day.
        QFilter qFilter = new QFilter("accountbank", "in", accountIds).and("currency", "in", currencyIds).and("bizdate", "in", dates);
        DynamicObjectCollection bankBalances = QueryServiceHelper.query("bei_bankbalance", "id,accountbank.id,currency.id,bizdate,amount,valibalance,"
                + "lstbalance,freezebalance,modifytime", qFilter.toArray(), "modifytime desc");
        for (int index : rowIndexes) {
            DynamicObject row = entry.get(index);
            // Rows are matched on account and currency primary keys and on Date.equals for the
            // day, so the time parts must be identical. Rows with no match keep empty balance
            // fields.
            DynamicObject bankBalance = bankBalances.stream().filter(b -> row.getDynamicObject("accountbank").getPkValue().equals(b.get("accountbank.id"))
                    && row.getDynamicObject("currency").getPkValue().equals(b.get("currency.id")) && row.get("date").equals(b.get("bizdate"))).findFirst().orElse(null);
            if (bankBalance != null) {
                model.setValue("amount", bankBalance.getBigDecimal("amount"), index);
                model.setValue("lstbalance", bankBalance.getBigDecimal("lstbalance"), index);
                model.setValue("valibalance", bankBalance.getBigDecimal("valibalance"), index);
                model.setValue("freezebalance", bankBalance.getBigDecimal("freezebalance"), index);
                model.setValue("modifytime", bankBalance.getDate("modifytime"), index);
            }
        }
    }

    /**
     * 获取当前任务ID
     */
    private String getTaskId(){
        // The custom param takes precedence, and the page cache is used only when the form was
        // opened without "taskid".
        if(this.getView().getFormShowParameter().getCustomParams().containsKey(CACHEKEY_TASKID)){
            return (String) this.getView().getFormShowParameter().getCustomParam(CACHEKEY_TASKID);
        }
        return this.getPageCache().get(CACHEKEY_TASKID);
    }
}
