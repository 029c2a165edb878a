/*
 * Builds the card area of a receipt or payment workbench list. The cards show per-currency amounts
 * and counts of records in three groups: those with receredtype equal to ReceredtypeEnum.Pending,
 * those equal to ACCOUNTED, and all records. A fourth card does the same for in-progress receipt
 * or payment bills. initialize picks the entities and select fields from the list's entity name.
 * setFilter turns the list filter into cached org ids, bank account ids and a bizdate range in the
 * page cache, then calls refreshCard. refreshCard queries, groups by currency, fills one entry
 * entity per card and shows row 0 of each. Within this class, the cached org, account and date
 * values are written only during setFilter, so getIngRecFilter, getSelectedDate and the
 * in-progress card click rely on setFilter having run first.
 */
package kd.tmc.bei.formplugin.workbench;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.bei.common.helper.LspWapper;
import kd.tmc.bei.common.helper.OrgHelper;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 智能收付款工作台列表 卡片区
 */
public class WorkbenchCardBaseListPlugin extends AbstractListPlugin implements ClickListener {
    /**
     * Used only to log a failed Long-to-Date conversion while reading nested bizdate conditions.
     */
    private static final Log LOGGER = LogFactory.getLog(WorkbenchCardBaseListPlugin.class);
    /**
     * Panel controls that refreshCard redraws after writing the four count fields into the model.
     */
    private static final String[] staticCardFields = new String[]{"accounted_panel", "noaccounted_panel", "all_panel", "rec_panel"};
    /**
     * Card prefixes; each one is combined with suffixes such as "entity", "currency", "amount",
     * "count", "_l" and "_r" to reach that card's entry entity, fields and arrow controls.
     */
    private static final String[] staticCardPrefix = new String[]{"tobeconfirm", "confirm", "all", "enroute"};
    /**
     * Entity queried for the three claim-state cards and added to the source bill types of the
     * in-progress filter; set in initialize and also checked by afterCreateNewData.
     */
    private String businessBillName = "";
    private String enRouteBillName = "";
    /**
     * List entity name that selects the receipt-side configuration in initialize; any other list
     * name gets the payment-side configuration.
     */
    private String BEI_INTELREC_LIST = "bei_intelrec_list";
    /**
     * Select list for the in-progress bill query; the amount column is aliased to actamt so
     * refreshCard can read one name for both bill kinds.
     */
    private String onRouteSelectedFields = "";
    /**
     * Select list for the card query; each CASE column yields 1 or 0 per record, so summing it per
     * group gives a count for that receredtype case.
     */
    private String selectedFields = "";

    /**
     * Runs before afterCreateNewData and setFilter, which both read the names and select lists it
     * sets here.
     */
    public void initialize() {
        super.initialize();
        // 收款列表或付款列表
        String listName = this.getModel().getDataEntityType().getName();
        if (BEI_INTELREC_LIST.equalsIgnoreCase(listName)) {
            this.businessBillName = "bei_intelrec";
            this.enRouteBillName = "cas_recbill";
            onRouteSelectedFields = "id,actrecamt as actamt,currency,currency.name,currency.sign";
            selectedFields = "receredtype,creditamount,currency,currency.name,currency.sign" +
                    ",case when receredtype = '0' then 1 else 0 end unacount " +
                    ",case when receredtype = '3' then 1 else 0 end alacount" +
                    ",case when receredtype != '0' and receredtype != '3' then 1 else 0 end othercount";
        } else {
            this.businessBillName = "bei_intelpay";
            this.enRouteBillName = "cas_paybill";
            onRouteSelectedFields = "id,actpayamt as actamt,currency,currency.name,currency.sign";
            // On the payment side debitamount is aliased as creditamount, so refreshCard sums and
            // reads "creditamount" for both lists.
            selectedFields = "receredtype,debitamount creditamount,currency,currency.name,currency.sign" +
                    ",case when receredtype = '0' then 1 else 0 end unacount " +
                    ",case when receredtype = '3' then 1 else 0 end alacount" +
                    ",case when receredtype != '0' and receredtype != '3' then 1 else 0 end othercount";
        }

    }

    /**
     * Every control listed here reaches click: the in-progress card panel plus, for each of the
     * four card prefixes, the left and right arrows and their panels.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"rec_panel", "tobeconfirm_l_panel", "tobeconfirm_r_panel", "tobeconfirm_l", "tobeconfirm_r", "confirm_l_panel", "confirm_r_panel", "confirm_l", "confirm_r", "all_l_panel", "all_r_panel", "all_l", "all_r", "enroute_l_panel", "enroute_r_panel", "enroute_l", "enroute_r"});
    }

    /**
     * Maps each arrow control key, label or panel, to the card prefix it belongs to, so click can
     * build entry entity and control names from that prefix.
     */
    private Map<String, String> getPrefixMap() {
        Map<String, String> map = new HashMap(10);
        // tobeconfirm
        map.put("tobeconfirm_l_panel", "tobeconfirm");
        map.put("tobeconfirm_r_panel", "tobeconfirm");
        map.put("tobeconfirm_l", "tobeconfirm");
        map.put("tobeconfirm_r", "tobeconfirm");
        // confirm
        map.put("confirm_l_panel", "confirm");
        map.put("confirm_r_panel", "confirm");
        map.put("confirm_l", "confirm");
        map.put("confirm_r", "confirm");
        // all
        map.put("all_l_panel", "all");
        map.put("all_r_panel", "all");
        map.put("all_l", "all");
        map.put("all_r", "all");
        // enroute
        map.put("enroute_r_panel", "enroute");
        map.put("enroute_l_panel", "enroute");
        map.put("enroute_r", "enroute");
        map.put("enroute_l", "enroute");
        return map;
    }

    /**
     * Keys whose click moves a card one row back; the set is rebuilt on every call.
     */
    private Set<String> getLeftBtnKeys() {// 返回左箭头集合
        Set<String> leftBtnKeys = new HashSet<String>(10);
        leftBtnKeys.add("tobeconfirm_l_panel");
        leftBtnKeys.add("tobeconfirm_l");
        leftBtnKeys.add("confirm_l_panel");
        leftBtnKeys.add("confirm_l");
        leftBtnKeys.add("all_l_panel");
        leftBtnKeys.add("all_l");
        leftBtnKeys.add("enroute_l_panel");
        leftBtnKeys.add("enroute_l");
        return leftBtnKeys;
    }

    /**
     * Keys whose click moves a card one row forward; together with the left set, this decides
     * which branch click takes.
     */
    private Set<String> getRightBtnKeys() {// 返回右箭头集合
        Set<String> rightBtnKeys = new HashSet<String>(10);
        rightBtnKeys.add("tobeconfirm_r_panel");
        rightBtnKeys.add("tobeconfirm_r");
        rightBtnKeys.add("confirm_r_panel");
        rightBtnKeys.add("confirm_r");
        rightBtnKeys.add("all_r_panel");
        rightBtnKeys.add("all_r");
        rightBtnKeys.add("enroute_r_panel");
        rightBtnKeys.add("enroute_r");
        return rightBtnKeys;
    }

    /**
     * Handles two kinds of click. The in-progress card opens a new tab with the in-progress bill
     * list. An arrow control moves its card's current entry row by one and redraws the labels
     * through showDefaultInfo.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String operateKey = source.getKey();
        Set<String> leftBtnKeys = this.getLeftBtnKeys();
        Set<String> rightBtnKeys = this.getRightBtnKeys();
        Map<String, String> prefixMap = this.getPrefixMap();
        // The in-progress list is opened with the same conditions that built the card: status,
        // source bill type, bizdate, org and account through the filter, and org, date and status
        // again as custom parameters.
        if (operateKey.equals("rec_panel")) {// 在途单据卡片区
            List<QFilter> qFilters = new ArrayList<QFilter>(1);
            qFilters.add(this.getIngRecFilter()); // 增加自己的筛选条件
            // 跳转至在途单据列表页面
            ListShowParameter listShowParameter = new ListShowParameter();
            List<Object> statusList = new ArrayList(4);
            statusList.add(BillStatusEnum.SAVE.getValue());
            statusList.add(BillStatusEnum.SUBMIT.getValue());
            statusList.add(BillStatusEnum.AUDIT.getValue());
            statusList.add(BillStatusEnum.BEING.getValue());
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // The cached end date is exclusive, so it goes through DateUtils.getNextDay with -1
            // before formatting; both ends are then sent as day strings.
            List<String> dateRange = Arrays.asList(dateFormat.format(this.getSelectedDate(0)), dateFormat.format(DateUtils.getNextDay(this.getSelectedDate(1), -1))); // 左包含 右不包含
            Map<String, Object> customParams = new HashMap();
            customParams.put("isopenbyhyperlink", Boolean.TRUE);
            // Org ids from the page cache are turned into strings before they are passed as the
            // org.id parameter; when the cache is empty, no org parameter is sent.
            List<Object> selectedMyOrgIdList = this.getCachedIdList("selectedMyOrgIdList");
            if (selectedMyOrgIdList != null && !selectedMyOrgIdList.isEmpty()) {
                List<String> selectedOrgIdList = selectedMyOrgIdList.stream().map((o) -> {
                    return o.toString();
                }).collect(Collectors.toList());
                customParams.put("org.id", selectedOrgIdList);
            }
            customParams.put("bizdate", dateRange);
            customParams.put("billstatus", statusList);
            // 获取上级页面传递的查询过滤条件，放到该页面上
            listShowParameter.setCustomParams(customParams);
            listShowParameter.setBillFormId(this.enRouteBillName);
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            LspWapper lspWapper = new LspWapper(listShowParameter); // 将卡片区的默认筛选条件 覆盖上述ListShow中的默认筛选条件
            lspWapper.coverFilters(qFilters);
            lspWapper.setStyleWithParentView(this.getView());
            this.getView().showForm(listShowParameter);
        } else {// 其他卡片区的左右箭头
            String prefix;
            int curIndex;
            // Left arrow example: with the current row at 2, curIndex becomes 1 and row 1 is
            // shown; from row 1 it becomes 0, and the left arrow is hidden and disabled before row
            // 0 is shown.
            if (leftBtnKeys.contains(operateKey)) {// 1.左箭头被点击
                prefix = prefixMap.get(operateKey);
                curIndex = this.getModel().getEntryCurrentRowIndex(prefix + "entity");
                --curIndex;
                if (curIndex == 0) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{prefix + "_l"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{prefix + "_l"});
                }

                // A negative index, from clicking left while already on row 0, changes nothing.
                // Otherwise the right arrow is shown again because a later row now exists.
                if (curIndex >= 0) {
                    this.showDefaultInfo(prefix, curIndex);
                    this.getModel().setEntryCurrentRowIndex(prefix + "entity", curIndex);
                    this.getView().setVisible(Boolean.TRUE, new String[]{prefix + "_r"});
                    this.getView().setEnable(Boolean.TRUE, new String[]{prefix + "_r"});
                }
            } else if (rightBtnKeys.contains(operateKey)) {// 2.右箭头点击
                prefix = prefixMap.get(operateKey);
                curIndex = this.getModel().getEntryCurrentRowIndex(prefix + "entity");
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(prefix + "entity");
                ++curIndex;
                // Right arrow example with 3 rows and the current row at 1: curIndex becomes 2,
                // which equals size - 1, so the right arrow is hidden and row 2 is shown.
                if (curIndex == entryEntity.size() - 1) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{prefix + "_r"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{prefix + "_r"});
                }

                // An index equal to the row count, from clicking right on the last row, is
                // ignored. Otherwise the left arrow is shown again because an earlier row now
                // exists.
                if (curIndex < entryEntity.size()) {
                    this.showDefaultInfo(prefix, curIndex);
                    this.getModel().setEntryCurrentRowIndex(prefix + "entity", curIndex);
                    this.getView().setVisible(Boolean.TRUE, new String[]{prefix + "_l"});
                    this.getView().setEnable(Boolean.TRUE, new String[]{prefix + "_l"});
                }
            }
        }

    }

    /**
     * Sets the localized card captions. The fourth caption depends on businessBillName, which
     * initialize has already set.
     */
    public void afterCreateNewData(EventObject e) { // 卡片区初始化显示信息
        super.afterCreateNewData(e);
        this.getModel().setValue("progtext", ResManager.loadKDString("已确认", "RecWorkbenchList_1", "tmc-bei-formplugin", new Object[0]));
        this.getModel().setValue("progtext1", ResManager.loadKDString("待确认", "RecWorkbenchList_2", "tmc-bei-formplugin", new Object[0]));
        this.getModel().setValue("progtext2", ResManager.loadKDString("全部", "RecWorkbenchList_3", "tmc-bei-formplugin", new Object[0]));
        if("bei_intelrec".equalsIgnoreCase(this.businessBillName)) {
            this.getModel().setValue("progtext3", ResManager.loadKDString("在途收款单", "RecWorkbenchList_4", "tmc-bei-formplugin", new Object[0]));
        }else{
            this.getModel().setValue("progtext3", ResManager.loadKDString("在途付款单", "RecWorkbenchList_5", "tmc-bei-formplugin", new Object[0]));
        }
    }

    /**
     * Runs each time the list filter is applied. It rebuilds the page-cache values, refreshes all
     * cards from the unchanged filter list, and only then adds the tab's receredtype condition to
     * the list query.
     */
    public void setFilter(SetFilterEvent e) { // 监听主状态栏的筛选条件并进行卡片区更新
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        if (null != mainOrgQFilter) {
            filters.add(mainOrgQFilter);
        }
        // The three cache keys are cleared before the loop so values from an earlier filter do not
        // remain. Once getOrgIds and getAcctIds run, they intersect with whatever the loop has
        // cached so far.
        if (filters != null) { // 重置缓存
            this.cacheIdList("selectedAcctIdList", null); // 我方银行账户
            this.cacheIdList("selectedMyOrgIdList", null); // 财务组织
            this.parseDateBeginAndEnd(null, null, null); // 业务日期：无筛选条件时为默认范围
            // Each filter is tested on its own property and on its nested properties. A copy is
            // passed on, so the helper methods read conditions without touching the list's own
            // filter.
            Iterator filterIterator = filters.iterator();
            // 设置我方银行账户、财务组织、业务日期的筛选缓存
            while(filterIterator.hasNext()) {
                QFilter qFilter = (QFilter)filterIterator.next();
                QFilter filter = qFilter.copy();
                String property = qFilter.getProperty();
                Set<String> nestProperties = qFilter.getNests(true).stream().map((o) -> {
                    return o.getFilter().getProperty();
                }).collect(Collectors.toSet()); // 嵌套的内容
                List list;
                // For example, a filter on "org.id", or one with a nested condition on "company",
                // refreshes the cached org id list.
                if (this.isOrgFilterColumn(property) || nestProperties.stream().anyMatch((o) -> {
                    return this.isOrgFilterColumn(o);
                })) {
                    list = this.getOrgIds(filter);
                    this.cacheIdList("selectedMyOrgIdList", list);
                }
                if (this.isBankAccountFilterColumn(property) || nestProperties.stream().anyMatch((o) -> {
                    return this.isBankAccountFilterColumn(o);
                })) {
                    list = this.getAcctIds(filter);
                    this.cacheIdList("selectedAcctIdList", list);
                }
                // Only a top-level bizdate property is parsed; it replaces the default range that
                // was cached before the loop.
                if(property.equals("bizdate")){ // 业务日期
                    Date dateFilterBegin = null;// 过滤条件的开始时间
                    Date dateFilterEnd = null; // 过滤条件的结束时间
                    this.parseDateBeginAndEnd(dateFilterBegin, dateFilterEnd, filter);
                }
            }
        }

        // Cards are refreshed here, before the tab condition is added below, so the claim-state
        // counts cover all receredtype values in the filtered data.
        QFilter[] qFilterArr = filters == null ? null : filters.toArray(new QFilter[0]);
        this.refreshCard(qFilterArr); // 更新卡片区
        // The tab key comes from the page cache. When it is absent, the list defaults to
        // ReceredtypeEnum.Pending records; an unmatched tab key adds no receredtype condition.
        String tabKey = this.getPageCache().get("tabKey"); // 更新标签页
        QFilter receredQf = null;
        if (tabKey == null) {
            receredQf = new QFilter("receredtype", "=", ReceredtypeEnum.Pending.getValue()); // 未认领
        } else {
            switch(tabKey) { // 标签栏的数据更新
                case "alrecord":
                    receredQf = new QFilter("receredtype", "=", ReceredtypeEnum.ACCOUNTED.getValue()); // 已认领
                    break;
                case "norecord":
                    receredQf = new QFilter("receredtype", "=", ReceredtypeEnum.Pending.getValue());
                    break;
                case "noneedrecord":
                    receredQf = new QFilter("receredtype", "=", ReceredtypeEnum.NOCONFIRM.getValue()); // 无需认领
            }
        }
        if (filters != null && receredQf != null) {
            filters.add(receredQf);
        }
        // Sort order is newest bizdate first, then by company id and id, both descending.
        e.setOrderBy("bizdate desc,company.id desc,id desc");
    }

    /**
     * Example: "org.id", "company" and "company.number" match, while "orgunit" does not, because
     * it does not start with "org.".
     */
    private boolean isOrgFilterColumn(String filterColumnName) {
        return filterColumnName.startsWith("org.") || filterColumnName.startsWith("company");
    }

    /**
     * Lists are stored as JSON strings under the given key. A null list stores null, which
     * getCachedIdList later reads back as null.
     */
    private <T> void cacheIdList(String key, List<T> selectedIdList) {
        if (selectedIdList != null) {
            this.getPageCache().put(key, SerializationUtils.toJsonString(selectedIdList));
        } else {
            this.getPageCache().put(key, (String)null);
        }

    }

    /**
     * Rebuilds all four cards. One query feeds the "all" card (grouped by currency) and the
     * claim-state cards (grouped by receredtype and currency). A second query feeds the
     * in-progress card. The results go into entry entities as "name@#&count@#&sign@#&amount" keys,
     * and row 0 of each card is shown.
     */
    private void refreshCard(QFilter[] qFilterArr) {
        IDataModel model = this.getModel();
        long accountNum = 0L;
        BigDecimal accountAmt = BigDecimal.ZERO;
        long noAccountNum = 0L;
        BigDecimal noAccountAmt = BigDecimal.ZERO;
        long allNum = 0L;
        long recCount = 0L;
        BigDecimal recAmt = BigDecimal.ZERO;
        Map<String, Long> confirmedInfoMap = new HashMap(2);
        Map<String, Long> toBeConfirmedInfoMap = new HashMap(2);
        Map<String, Long> allInfoMap = new HashMap(2);
        // Uses selectedFields with the caller's filter array; no order is requested because
        // grouping decides the rows.
        DataSet cardDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), this.businessBillName, this.selectedFields, qFilterArr, (String)null);
        // 按币别（及认领状态）分组合计金额与笔数
        DataSet allDataSet = cardDataSet.copy().groupBy(new String[]{"currency", "currency.name", "currency.sign"}).sum("creditamount").sum("unacount").sum("alacount").sum("othercount").finish();
        // The first grouping works on a copy so that the same result can also be grouped by
        // receredtype here.
        DataSet otherDataSet = cardDataSet.groupBy(new String[]{"receredtype", "currency", "currency.name", "currency.sign"}).sum("creditamount").sum("unacount").sum("alacount").sum("othercount").finish();

        // 全部：每个币别的合计展示内容
        String key;
        long count;
        Row row;
        while(allDataSet.hasNext()) {
            row = allDataSet.next();
            // Each record sets exactly one of the three flags, so their sum is that currency's
            // record count. For example, 2 + 5 + 1 gives a count of 8 for that currency.
            count = row.getLong("unacount") + row.getLong("alacount") + row.getLong("othercount");
            allNum += count;
            // Example key: "USD@#&8@#&$@#&1500.456". setLabelText later splits it on "@#&" and
            // reads the name from part 0, the count from part 1 and the amount from part 3.
            key = row.getString("currency.name") + "@#&" + count + "@#&" + row.getString("currency.sign") + "@#&" + row.getString("creditamount");
            allInfoMap.put(key, count);
        }

        // Each row here is one currency within one receredtype. Rows for Pending go to the
        // to-be-confirmed card and rows for ACCOUNTED go to the confirmed card; other claim states
        // appear only in the "all" card.
        while(otherDataSet.hasNext()) {
            row = otherDataSet.next();
            String value = row.getString("receredtype");
            if (ReceredtypeEnum.Pending.getValue().equals(value)) { // 如果是未认领
                key = row.getString("currency.name") + "@#&" + row.getString("unacount") + "@#&" + row.getString("currency.sign") + "@#&" + row.getString("creditamount");
                count = row.getLong("unacount");
                toBeConfirmedInfoMap.put(key, count);
                noAccountAmt = noAccountAmt.add(row.getBigDecimal("creditamount"));
                noAccountNum += row.getLong("unacount");
            } else if (ReceredtypeEnum.ACCOUNTED.getValue().equals(value)) { // 如果是已认领
                key = row.getString("currency.name") + "@#&" + row.getString("alacount") + "@#&" + row.getString("currency.sign") + "@#&" + row.getString("creditamount");
                count = row.getLong("alacount");
                confirmedInfoMap.put(key, count);
                accountAmt = accountAmt.add(row.getBigDecimal("creditamount"));
                accountNum += row.getLong("alacount");
            }
        }
        // All three data sets are closed once both groupings have been read.
        allDataSet.close();
        otherDataSet.close();
        cardDataSet.close();

        // Entries are cleared first, so a card whose map is empty is left with no rows;
        // showDefaultInfo then blanks its labels and hides its arrows.
        this.clearLabelText("tobeconfirm"); // 待确认
        this.clearLabelText("confirm"); // 已确认
        this.clearLabelText("all"); //全部
        // Maps are reordered by count, highest first, so row 0, which is shown by default, is the
        // currency with the most records.
        if (toBeConfirmedInfoMap != null && !toBeConfirmedInfoMap.isEmpty()) {
            toBeConfirmedInfoMap = this.mapReverseSorted(toBeConfirmedInfoMap);
            this.setLabelText(toBeConfirmedInfoMap, "tobeconfirm");
        }

        if (confirmedInfoMap != null && !confirmedInfoMap.isEmpty()) {
            confirmedInfoMap = this.mapReverseSorted(confirmedInfoMap);
            this.setLabelText(confirmedInfoMap, "confirm");
        }

        if (allInfoMap != null && !allInfoMap.isEmpty()) {
            allInfoMap = this.mapReverseSorted(allInfoMap);
            this.setLabelText(allInfoMap, "all");
        }
        // 在途单据
        QFilter ingRecFilter = this.getIngRecFilter();
        // The in-progress query uses getIngRecFilter, so it follows the cached org, account and
        // date values rather than the list filter. Grouping by currency gives a summed actamt and
        // a row count per currency.
        DataSet enRouteBills = QueryServiceHelper.queryDataSet(this.getClass().getName(), this.enRouteBillName, this.onRouteSelectedFields, ingRecFilter.toArray(), (String)null).groupBy(new String[]{"currency", "currency.name", "currency.sign"}).sum("actamt").count().finish();
        Throwable error = null;

        // The in-progress data set is closed in the finally block; if the body threw, any error
        // from close is attached to it as suppressed.
        try {
            this.clearLabelText("enroute");
            if (EmptyUtil.isNoEmpty(enRouteBills)) { //DataSet不为空
                Map<String, Long> enRouteInfoMap = new HashMap(2); // 按币别分组后每个币别的展示信息
                while(enRouteBills.hasNext()) {
                    row = enRouteBills.next();
                    count = row.getLong("count");
                    key = row.getString("currency.name") + "@#&" + count + "@#&" + row.getString("currency.sign") + "@#&" + row.getString("actamt");
                    enRouteInfoMap.put(key, count);
                    recCount += count;
                    recAmt = recAmt.add(row.getBigDecimal("actamt"));
                }

                if (enRouteInfoMap != null && !enRouteInfoMap.isEmpty()) {
                    enRouteInfoMap = this.mapReverseSorted(enRouteInfoMap);
                    this.setLabelText(enRouteInfoMap, "enroute");
                }
            }
        } catch (Throwable thrown) {
            error = thrown;
            throw thrown;
        } finally {
            if (enRouteBills != null) {
                if (error != null) {
                    try {
                        enRouteBills.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    enRouteBills.close();
                }
            }

        }

        // Totals go into the model and the card panels are redrawn, so the numbers appear even
        // when a card has no currency rows.
        model.setValue("accounted_num", accountNum);
        model.setValue("noaccounted_num", noAccountNum);
        model.setValue("all_num", allNum);
        model.setValue("rec_count", recCount);
        String[] cardFields = staticCardFields;
        int cardFieldLength = cardFields.length;

        int sc;
        for(sc = 0; sc < cardFieldLength; ++sc) {
            this.getView().updateView(cardFields[sc]);
        }

        String[] cardPrefixes = staticCardPrefix; // 恢复默认值
        cardFieldLength = cardPrefixes.length;

        // Every card is reset to its first row, which also resets arrow visibility, because the
        // entries were just rebuilt.
        for(sc = 0; sc < cardFieldLength; ++sc) {
            String prefix = cardPrefixes[sc];
            this.showDefaultInfo(prefix, 0);
        }

    }

    /**
     * Copies row curIndex of the card's entry entity into its three labels. When curIndex is 0 it
     * also sets both arrows: left is hidden, and right is shown only if more than one row exists.
     * For other rows, click handles the arrows.
     */
    private void showDefaultInfo(String prefix, int curIndex) { // 展示默认信息
        String entityName = prefix + "entity";
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityName); // 实体编号
        String ctrl_r = prefix + "_r";
        String ctrl_l = prefix + "_l";
        if (entryEntity != null && entryEntity.size() > 0) {
            // The amount is read as a String and parsed into a BigDecimal, so a row written by
            // setLabelText must already hold a numeric amount.
            String currency = (String)this.getModel().getValue(prefix + "currency", curIndex);
            String amount = (String)this.getModel().getValue(prefix + "amount", curIndex);
            String count = (String)this.getModel().getValue(prefix + "count", curIndex);
            // The count is inserted into the localized "%s笔" pattern.
            String countStr = String.format(ResManager.loadKDString("%s笔", "RecWorkCardDealList_0", "tmc-bei-formplugin", new Object[0]), count);
            Label currencyLabel = this.getView().getControl(prefix + "showcurrency");
            currencyLabel.setText(currency); // 币种标签
            // Example: an amount of 1234567.5 is shown as "1,234,567.50" by the "#,##0.00"
            // pattern.
            BigDecimal amt = new BigDecimal(amount);
            DecimalFormat df = new DecimalFormat("#,##0.00");
            Label amountLabel = this.getView().getControl(prefix + "showamount");
            amountLabel.setText(df.format(amt));
            Label countLabel = this.getView().getControl(prefix + "showcount");
            countLabel.setText(countStr);
            if (curIndex == 0) {
                this.getView().setVisible(Boolean.FALSE, new String[]{ctrl_l}); // 首行时隐藏左箭头
                if (entryEntity.size() > 1) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{ctrl_r});
                    this.getView().setEnable(Boolean.TRUE, new String[]{ctrl_r});
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{ctrl_r});
                    this.getView().setEnable(Boolean.FALSE, new String[]{ctrl_r});
                }
            }
        } else { // 无数据时清空标签并隐藏左右箭头
            // All three labels are blanked and both arrows hidden and disabled, so a card with no
            // rows shows nothing and cannot be paged.
            Label currencyLabel = this.getView().getControl(prefix + "showcurrency");
            currencyLabel.setText("");
            Label amountLabel = this.getView().getControl(prefix + "showamount");
            amountLabel.setText("");
            Label countLabel = this.getView().getControl(prefix + "showcount");
            countLabel.setText("");
            this.getView().setVisible(Boolean.FALSE, new String[]{ctrl_r, ctrl_l});
            this.getView().setEnable(Boolean.FALSE, new String[]{ctrl_r, ctrl_l});
        }

    }

    /**
     * Returns a LinkedHashMap ordered by value descending, which keeps that order when
     * setLabelText iterates it. Entries with equal counts follow the source map's iteration order.
     */
    private Map<String, Long> mapReverseSorted(Map<String, Long> infoMap) { // map 排序
        Map<String, Long> result = new LinkedHashMap(2);
        infoMap.entrySet().stream().sorted(Collections.reverseOrder(Map.Entry.comparingByValue())).forEachOrdered((e) -> {
            result.put(e.getKey(), e.getValue());
        });
        return result;
    }

    /**
     * Replaces the card's entry rows with one row per map entry, in map order. It then puts the
     * current row back to 0 so the arrow logic in click starts from the first currency.
     */
    private void setLabelText(Map<String, Long> infoMap, String prefix) {
        String entityName = prefix + "entity";
        this.getModel().getEntryEntity(entityName).clear();
        Iterator entryIterator = infoMap.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<String, Long> entry = (Map.Entry)entryIterator.next();
            String key = entry.getKey();
            // The key must hold four "@#&"-separated parts; part 2, the currency sign, is not
            // written to the entry.
            String[] split = key.split("@#&");
            int newEntryRow = this.getModel().createNewEntryRow(entityName);
            this.getModel().setValue(prefix + "currency", split[0], newEntryRow); // 币种
            this.getModel().setValue(prefix + "count", split[1], newEntryRow);
            // The amount is rounded to 2 places HALF_UP; for example, 1500.456 becomes 1500.46.
            BigDecimal lblAmount = new BigDecimal(split[3]);
            lblAmount = lblAmount.setScale(2, RoundingMode.HALF_UP);
            this.getModel().setValue(prefix + "amount", lblAmount, newEntryRow);
        }

        this.getModel().setEntryCurrentRowIndex(entityName, 0);
        this.getView().updateView(entityName);
    }

    /**
     * Removes all rows of the card's entry entity and redraws it.
     */
    private void clearLabelText(String prefix) {
        String entityName = prefix + "entity";
        this.getModel().deleteEntryData(entityName);
        this.getView().updateView(entityName);
    } // 获取在途单据筛选条件

    /**
     * Builds the in-progress bill condition. Bill status must be one of four BillStatusEnum values
     * and the source bill type one of four types. Bizdate must lie in the cached [begin, end)
     * range. Org and bank account conditions are added from the page cache when present.
     */
    private QFilter getIngRecFilter() {
        QFilter ingFilter = new QFilter("billstatus", "in", new String[]{BillStatusEnum.SAVE.getValue(), BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue(), BillStatusEnum.BEING.getValue()});
        // Source types are this list's own entity plus "cas_claimcenterbill", "bei_transdetail"
        // and "bei_transdetail_cas".
        ingFilter.and(new QFilter("sourcebilltype", "in",new String[]{this.businessBillName, "cas_claimcenterbill", "bei_transdetail", "bei_transdetail_cas"}));
        // Begin is inclusive and end exclusive, both read from the "selectedDateList" cache that
        // setFilter writes.
        ingFilter.and(new QFilter("bizdate", ">=", this.getSelectedDate(0))).and(new QFilter("bizdate", "<", this.getSelectedDate(1))); // 左右
        List<Object> selectedMyOrgIdList = this.getCachedIdList("selectedMyOrgIdList");
        if (selectedMyOrgIdList != null && !selectedMyOrgIdList.isEmpty()) {
            ingFilter.and(new QFilter("org.id", "in", selectedMyOrgIdList));
        } else if (!PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId())) {//非超级用户按授权组织过滤
            // Without cached orgs, the org condition comes from OrgHelper for the current user,
            // the "bei" app and this list's entity.
            QFilter orgFilter = OrgHelper.getQFilterAuthorizedOrgId(RequestContext.get().getCurrUserId(), "bei", this.businessBillName, "47150e89000000ac", "org.id");
            ingFilter.and(orgFilter);
        }

        List<Object> selectedAcctIdList = this.getCachedIdList("selectedAcctIdList");
        if (selectedAcctIdList != null && !selectedAcctIdList.isEmpty()) {
            // Payment bills hold the cached account ids in payeracctbank; receipt bills hold them
            // in accountbank.
            if("cas_paybill".equalsIgnoreCase(this.enRouteBillName)) { // 付款单是否区别
                ingFilter.and(new QFilter("payeracctbank","in",selectedAcctIdList));
            }else{
                ingFilter.and(new QFilter("accountbank", "in", selectedAcctIdList));
            }
        }

        return ingFilter;
    }

    /**
     * Resolves an org filter to bos_org ids. It keeps only the conditions whose property is an org
     * column, rewritten against bos_org. The result is intersected with any ids already cached
     * during the current setFilter pass, so several org filters narrow each other.
     */
    private List<Long> getOrgIds(QFilter filter) { // 获取ids
        List<Long> orgIds = new ArrayList(10);
        if (filter != null) {
            // processFilterProp walks the filter and its nests, and rewrites matches such as
            // "org.id" to "id" and "company.number" to "number".
            QFilter qFilter = this.processFilterProp(filter, null, this::isOrgFilterColumn);
            // The data set is read to the end and closed in the finally block; if reading threw,
            // any close error is attached to that error as suppressed.
            DataSet ds = QueryServiceHelper.queryDataSet("queryOrgId", "bos_org", "id", new QFilter[]{qFilter}, (String)null);
            Throwable e = null;

            try {
                while(ds.hasNext()) {
                    orgIds.add(ds.next().getLong("id"));
                }
            } catch (Throwable thrown) {
                e = thrown;
                throw thrown;
            } finally {
                if (ds != null) {
                    if (e != null) {
                        try {
                            ds.close();
                        } catch (Throwable closeError) {
                            e.addSuppressed(closeError);
                        }
                    } else {
                        ds.close();
                    }
                }

            }

            List<Object> selectedIdList = this.getCachedIdList("selectedMyOrgIdList");
            if (selectedIdList != null) {  // 与已缓存的组织取交集
                // Ids read back from JSON may not be Long, so each is converted through its string
                // form before retainAll, which compares by equals.
                selectedIdList = (List)selectedIdList.stream().map((o) -> {
                    return Long.valueOf(o.toString());
                }).collect(Collectors.toList());
                orgIds.retainAll(selectedIdList);
            }
        }

        return orgIds;
    }

    /**
     * Returns index 0, the inclusive begin, or index 1, the exclusive end, from the cached date
     * list. The stored values must parse with "yyyy-MM-dd HH:mm:ss", and a parse failure is
     * rethrown unchecked.
     */
    private Date getSelectedDate(int index) {
        List<Object> selectedDateList = this.getCachedIdList("selectedDateList"); // 是否有缓存
        if (selectedDateList != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                return sdf.parse(selectedDateList.get(index).toString());
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
        // Without a cached date list, the result is null.
        return null;
    }

    /**
     * Reads a JSON list from the page cache; a missing key gives null, not an empty list.
     */
    private List<Object> getCachedIdList(String key) {
        String cache = this.getPageCache().get(key);
        if (cache != null) {
            return SerializationUtils.fromJsonString(cache, List.class);
        }
        return null;
    }

    /**
     * Example: "accountbank.id" and "bankaccount.number" match, while "accountbank.bank.name" has
     * three parts and does not, and neither does a plain "accountbank" without a dot.
     */
    private boolean isBankAccountFilterColumn(String filterColumnName) {
        return (filterColumnName.startsWith("accountbank.") || filterColumnName.startsWith("bankaccount.")) && filterColumnName.split("\\.").length <= 2;
    }

    /**
     * Same flow as getOrgIds, but against bd_accountbanks: it rewrites the matching conditions,
     * queries the ids and intersects with the account ids cached during the current setFilter
     * pass.
     */
    private List<Object> getAcctIds(QFilter filter) {  // 银行账户ids
        List<Object> acctIds = new ArrayList(10);
        if (filter != null) {
            QFilter qFilter = this.processFilterProp(filter, null, this::isBankAccountFilterColumn);
            DynamicObjectCollection coll = QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[]{qFilter});
            if (!coll.isEmpty()) {
                acctIds.addAll(OrgHelper.getIdList(coll));
            }

            List<Object> selectedIdList = this.getCachedIdList("selectedAcctIdList");
            if (selectedIdList != null) {
                selectedIdList = (List)selectedIdList.stream().map((o) -> {
                    return Long.valueOf(o.toString());
                }).collect(Collectors.toList());
                acctIds.retainAll(selectedIdList);
            }
        }
        return acctIds;
    }

    /**
     * Recursively copies, into newFilter, every condition in filter and its nests whose property
     * passes checkProperty, joined with and. The property is renamed to its second part, or "id"
     * when it has no dot. Returns null if nothing matched and newFilter was null.
     */
    private QFilter processFilterProp(QFilter filter, QFilter newFilter, CheckProperty checkProperty) { // filter为过滤条件
        if (checkProperty.invoke(filter.getProperty())) {
            // Properties with three or more parts pass through here without being copied, because
            // neither branch sets property.
            String[] parts = filter.getProperty().split("\\."); // 判断有无点
            String property = null;
            if (parts.length == 2) {
                property = parts[1];
            } else if (parts.length == 1) {
                property = "id";
            }

            if (property != null) { // 字段不为空
                if (newFilter == null) {
                    newFilter = new QFilter(property, filter.getCP(), filter.getValue());
                } else {
                    newFilter.and(new QFilter(property, filter.getCP(), filter.getValue()));
                }
            }
        }
        // Nests are read with getNests(false) and handled after the top-level condition, so
        // newFilter collects conditions in depth-first order.
        List<QFilter.QFilterNest> list = filter.getNests(false);
        Iterator nestIterator = list.iterator();
        while(nestIterator.hasNext()) {
            QFilter.QFilterNest qFilterNest = (QFilter.QFilterNest)nestIterator.next();
            newFilter = this.processFilterProp(qFilterNest.getFilter(), newFilter, checkProperty);
        }
        return newFilter;
    }

    /**
     * The two Date parameters work only as local variables; the result is the "selectedDateList"
     * cache of [begin, end]. Without a filter this is epoch 0 to the fixed far date below. A ">="
     * condition sets begin, and any other operator sets end; an end value of "EMPTY" leaves end
     * open.
     */
    private void parseDateBeginAndEnd(Date dateFilterBegin, Date dateFilterEnd, QFilter dateFilter) {
        if (dateFilter != null) {
            if (">=".equals(dateFilter.getCP())) {
                dateFilterBegin = (Date)dateFilter.getValue();
            } else {
                Object value = dateFilter.getValue();
                if (null != value && "EMPTY".equalsIgnoreCase(value.toString())) {
                    dateFilterEnd = null;
                } else {
                    dateFilterEnd = (Date)dateFilter.getValue();
                }
            }
            List<QFilter.QFilterNest> dateFilterNest = dateFilter.getNests(false);
            Iterator nestIterator = dateFilterNest.iterator();

            while(nestIterator.hasNext()) {
                QFilter.QFilterNest filterNest = (QFilter.QFilterNest)nestIterator.next();
                QFilter filterInner = filterNest.getFilter();
                Date dateFilterValue = null;
                // Nested values may arrive as epoch-millisecond Longs or as Dates; anything else
                // leaves dateFilterValue null.
                if (filterInner.getValue() instanceof Long) {
                    try {
                        dateFilterValue = new Date((Long)filterInner.getValue());
                    } catch (Exception ex) {
                        LOGGER.info("类型转换失败:" + ex.getMessage());
                    }
                } else if (filterInner.getValue() instanceof Date) {
                    dateFilterValue = (Date)filterInner.getValue();
                }

                // Across nests, begin keeps the latest ">=" value and end keeps the earliest of
                // the others. For example, begins on day A and a later day B give B, which narrows
                // the range.
                if (">=".equals(filterInner.getCP())) {
                    if (dateFilterBegin == null || dateFilterBegin.before(dateFilterValue)) {
                        dateFilterBegin = dateFilterValue;
                    }
                } else if (dateFilterEnd == null || dateFilterValue != null && dateFilterEnd.after(dateFilterValue)) {
                    // A null end is always replaced by the nested value, even when that value is
                    // null.
                    dateFilterEnd = dateFilterValue;
                }
            }
        }

        // Missing bounds are filled here, so the cache always has two non-null entries for
        // getSelectedDate.
        List<Object> list = new ArrayList(10);
        if (Objects.isNull(dateFilterBegin)) {
            dateFilterBegin = new Date(0L);
        }

        list.add(dateFilterBegin);
        if (Objects.isNull(dateFilterEnd)) {
            dateFilterEnd = DateUtils.stringToDate("9999-12-31 23:23:59", "yyyy-MM-dd HH:mm:ss");
        }
        list.add(dateFilterEnd);
        // Overwrites the range that setFilter's earlier call with null arguments cached.
        this.cacheIdList("selectedDateList", list);
    }

    /**
     * Callback used by processFilterProp to decide whether a property belongs to the wanted column
     * group; isOrgFilterColumn and isBankAccountFilterColumn are passed as method references.
     */
    public interface CheckProperty {
        boolean invoke(String property);
    }
}
