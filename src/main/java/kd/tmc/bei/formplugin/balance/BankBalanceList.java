/*
 * List plugin for the bank daily balance list. It narrows the list to non-virtual accounts,
 * applies the account-manager transfer filter, and handles toolbar and operation events. The sync
 * button opens a modal sync form; when that form closes with a confirmation, its close callback
 * starts a realtime background balance-query job for the chosen accounts and date range. The two
 * manual-add operations open modal add forms, and when those close the list shows a success or
 * failure notice and refreshes on success. The page-cache key "beforeSelectCompany" holds the
 * company filter captured on the first sync click, and later clicks compare against it.
 */
package kd.tmc.bei.formplugin.balance;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.lang.Lang;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.bei.common.helper.SyncQueryBankAccountHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 银行日余额
 */
public class BankBalanceList extends AbstractTmcBillBaseList {
    protected boolean disableDoubleClick() {
        return true;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The cast assumes this list was opened with a ListShowParameter; any other show parameter
        // throws ClassCastException here.
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // 账户经理一键转账传过来的银行账户过滤
        AccountBankHelper.filterContainerInitForAccountManagerTransfer(listShowParameter, args.getCommonFilterColumns(), this.getPageCache());
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // 过滤虚拟账户取数
        e.getQFilters().add(VisibleVirtualAcctHelper.notVirtualAcctToBillQf());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "transdetail":
                IListView listview = (IListView) this.getView();
                // Only these five fields are loaded. The ids below are read through their ".id"
                // paths, so any extra field read from this row must also be added to this list.
                DynamicObject bankbalanceData = TmcDataServiceHelper.loadSingle(listview.getFocusRowPkId(), "bei_bankbalance", "company,accountbank,currency,bizdate,bank");

                Long companyId = bankbalanceData.getLong("company.id");
                Long accountBankId = bankbalanceData.getLong("accountbank.id");
                Long bankId = bankbalanceData.getLong("bank.id");
                Long currencyId = bankbalanceData.getLong("currency.id");
                Date bizDate = bankbalanceData.getDate("bizdate");

                // Opens the linked transaction-detail list in a new main tab. Company, bank,
                // account and currency go as string ids, and bizdate goes as a yyyy-MM-dd string,
                // so the target list receives plain text values only.
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("bei_transdetail_linkquery");
                showParameter.setFormId("bos_list");
                showParameter.setCustomParam("source", "bei_bankbalance");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParam("company.id", String.valueOf(companyId));
                showParameter.setCustomParam("bank.id", String.valueOf(bankId));
                showParameter.setCustomParam("accountbank.id", String.valueOf(accountBankId));
                showParameter.setCustomParam("currency.id", String.valueOf(currencyId));
                showParameter.setCustomParam("bizdate", DateUtils.formatString(bizDate,"yyyy-MM-dd"));
                this.getView().showForm(showParameter);
                break;
            case "addbyhand":
                // The add forms open only when the operation itself succeeded. A failed validation
                // or permission check therefore opens nothing.
                if (args.getOperationResult().isSuccess()) {
                    this.showBalanceAddView("bei_balanceadd_hand");
                }
                break;
            case "batchaddbyhand":
                if (args.getOperationResult().isSuccess()) {
                    this.showBalanceAddView("bei_balancebatchadd_base");
                }
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The key is lowercased with Locale.ENGLISH so the match does not depend on the server
        // locale. A null item key would throw here.
        if ("barsynbalance".equals(key.toLowerCase(Locale.ENGLISH))) {
            this.syncBalance();
        }
    }

    /**
     * Builds the modal bei_synbalance form and lets SyncQueryBankAccountHelper fill it from the
     * list's current filters and app id. The update flag tells the helper whether companies were
     * added to the filter since the first sync click. The callback id "bei_synbalance" routes the
     * form's result to closedCallBack.
     */
    private void syncBalance() {
        FormShowParameter showForm = new FormShowParameter();
        showForm.setFormId("bei_synbalance");
        showForm.getOpenStyle().setShowType(ShowType.Modal);
        ControlFilters controlFilters = getControlFilters();
        String appId = this.getView().getFormShowParameter().getAppId();
        boolean updateFlag=false;
        // On the first click the current company filter is stored as JSON and the flag stays
        // false. The snapshot is never overwritten afterwards, so every later click compares
        // against that first snapshot.
        if(getPageCache().get("beforeSelectCompany")==null){
            List<Object> companyFilterList=controlFilters.getFilter("company.id");
            String companyIdsJson = JSON.toJSONString(companyFilterList);
            getPageCache().put("beforeSelectCompany",companyIdsJson);
        }else{
            String companyIdsJson  =getPageCache().get("beforeSelectCompany");
            List<Object> beforeCompanyList = JSON.parseArray(companyIdsJson,Object.class);
            List<Object> currentCompanyList =controlFilters.getFilter("company.id");
            // Worked example: cached [1,2] and current [1,2,3] give added [3], so the flag is
            // true. Current [1] gives an empty added list, so the flag is false. Current [1,""]
            // gives added [""], which is all blank, so the flag is false.
            List<Object> addedCompanies = currentCompanyList.stream().filter(e ->!beforeCompanyList.contains(e)).collect(Collectors.toList());
            boolean allBlank = addedCompanies.stream().allMatch(item -> "".equals(item));
            if(EmptyUtil.isEmpty(addedCompanies)||allBlank){
                updateFlag=false;
            }else {
                updateFlag=true;
            }
        }
        SyncQueryBankAccountHelper.SyncAccount(controlFilters,showForm, appId,"bei_bankbalance",updateFlag);
        showForm.setCloseCallBack(new CloseCallBack(this, "bei_synbalance"));
        this.getView().showForm(showForm);
    }

    /**
     * 余额新增
     *
     * @param entityName 实体名称
     */
    private void showBalanceAddView(String entityName) {
        // The callback action id equals the form id, which lets closedCallBack recognise both add
        // forms by entity name.
        FormShowParameter showForm = new FormShowParameter();
        showForm.setFormId(entityName);
        showForm.getOpenStyle().setShowType(ShowType.Modal);
        showForm.setCloseCallBack(new CloseCallBack(this, entityName));
        this.getView().showForm(showForm);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent args) {
        super.closedCallBack(args);
        String actionId = args.getActionId();
        if (StringUtils.equals(actionId, "bei_synbalance")) {
            // Anything other than a map whose "close" value is the string "close" ends here. That
            // covers a null return or a form dismissed without confirming, and no job is started.
            Map<String, Object> map = (Map<String, Object>) args.getReturnData();
            if (map == null || map.get("close") == null || !"close".equals(map.get("close"))) {
                return;
            }
            @SuppressWarnings("unchecked")
            List<Object> accId = (List<Object>) map.get("accId");
            Date startdate = (Date) map.get("startdate");
            Date enddate = (Date) map.get("enddate");
            if (EmptyUtil.isNoEmpty(accId)) {
                // accId holds ids of am_acctbank_schedule records. Their primary keys become the
                // job's accountid list, and both dates are sent as yyyy-MM-dd strings. An empty
                // accId starts no job and shows no notice.
                DynamicObject[] schedules = BusinessDataServiceHelper.load(accId.toArray(), EntityMetadataCache.getDataEntityType("am_acctbank_schedule"));
                Map<String, Object> param = new HashMap<>(8);
                param.put("accountid", Arrays.stream(schedules).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
                param.put("startdate", DateUtils.formatString(startdate, "yyyy-MM-dd"));
                param.put("enddate", DateUtils.formatString(enddate, "yyyy-MM-dd"));
                startQueryBalanceTask(param);
                this.getView().showSuccessNotification(ResManager.loadKDString("已开始下载每日余额，请稍候。", "BankBalanceList_0", "tmc-bei-formplugin", new Object[0]));
            }
        }else if ("bei_balanceadd_hand".equals(actionId) || "bei_balancebatchadd_base".equals(actionId)) {
            @SuppressWarnings("unchecked")
            Map<String, Boolean> map = (Map<String, Boolean>) args.getReturnData();
            // Only an explicit true refreshes the list. An empty map, or one without "isSuccess",
            // shows neither notice.
            if (EmptyUtil.isEmpty(map)) {
                return;
            }
            if (Boolean.TRUE.equals(map.get("isSuccess"))) {
                this.getView().showSuccessNotification(ResManager.loadKDString("余额保存成功。", "BankBalanceList_1", "tmc-bei-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
            } else if (Boolean.FALSE.equals(map.get("isSuccess"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("余额保存失败。", "BankBalanceList_2", "tmc-bei-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 启动查询作业
     *
     * @param params 参数
     */
    private void startQueryBalanceTask(Map<String, Object> params) {
        // Builds a realtime job that runs as the current user and language under the BEI app,
        // executed by the named task class. Its params carry the caller's entries plus this page
        // id and the serialized RequestContext.
        JobInfo jobInfo = new JobInfo();
        // 任务名称，之后用来展示，格式为 余额查询%1$s
        Date queryDate = new Date();
        // The localized template has its %1$s slot filled with the current time to the second, so
        // each dispatched task gets a distinct display name.
        String taskName = String.format(ResManager.loadKDString("余额查询%1$s。", "BankBalanceList_3", "tmc-bei-formplugin", new Object[]{}), DateUtils.formatString(queryDate, "yyyy-MM-dd HH:mm:ss"));
        jobInfo.setName(taskName);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setAppId(TmcAppEnum.BEI.getValue());
        jobInfo.setTaskClassname("kd.tmc.bei.business.task.balance.QueryBalanceTask");
        // 传递视图ID
        params.put("view", getView().getPageId());
        // 传递RequestContext
        params.put("RequestContext", SerializationUtils.toJsonString(RequestContext.get()));
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setTimeout(600);
        jobFormInfo.setParentPageId(getView().getFormShowParameter().getPageId());
        jobFormInfo.setRootPageId(getView().getFormShowParameter().getRootPageId());
        // 传递自定义参数
        jobFormInfo.getParams().putAll(getView().getFormShowParameter().getCustomParams());
        // The close callback names a task-side class by string rather than this plugin, so the
        // job's completion is handled there under action id "background_actionid".
        CloseCallBack closeCallBack = new CloseCallBack("kd.tmc.bei.business.task.balance.QuerybalanceCallBack", "background_actionid");
        jobFormInfo.setCloseCallBack(closeCallBack);
        // 设置后台任务进度条点击的界面事件类
        jobFormInfo.setClickClassName("kd.tmc.bei.business.task.balance.QuerybalanceProgressClick");
        // dispatch returns the new task id. Only when the client proxy is not already tracking
        // that id is the task registered with this view. A one-off "task-background-monitor"
        // thread then follows it, which avoids registering or monitoring the same task twice.
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        if (!TaskClientProxy.isExistTask(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            TaskClientProxy.addTask(this.getView(), jobFormInfo, taskInfo);
            BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
            ThreadPools.executeOnce("task-background-monitor", subscriber);
        }
    }
}
