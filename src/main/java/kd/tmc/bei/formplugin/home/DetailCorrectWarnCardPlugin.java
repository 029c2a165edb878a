/*
 * Drives a home-page card over bei_missingreord records with checktype "B" for chosen orgs and a
 * date preset. drawChart is the single refresh path, run on new data, on the refresh button and on
 * changes to org or date. It queries the records, passes them through BalanceCheckErrorHelper,
 * fills the entry grid with the "M" rows and redraws the pie of "M" against all other rows.
 * Clicking a slice opens the record list in a new tab with org, date preset and checkresult as
 * custom params, which MissRecordListClickShowPlugin reads. The "showdetail" operation opens the
 * record of the focused grid row.
 */
package kd.tmc.bei.formplugin.home;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.helper.BalanceCheckErrorHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class DetailCorrectWarnCardPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * These keys name both model properties and query aliases in drawChart. setEntry reads records
     * by the same names, so an alias and its entry field must stay identical.
     */
    private static final String ORG = "org";
    private static final String DATE = "date";
    private static final String BTN_REFRESH = "refresh";
    private static final String ENTRY = "entry";
    private static final String COMPANY = "company";
    private static final String BANKACCOUNT_NUMBER = "bankaccountnumber";
    private static final String CURRENCY = "currency";
    private static final String BIZDATE = "bizdate";
    private static final String CHECKRESULT = "checkresult";
    private static final String CHECKRESULT_DESC = "checkresultdesc";
    private static final String RECORDID = "recordid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The refresh button and the pie chart both report to click(), which tells them apart by
        // control key.
        this.addClickListeners(BTN_REFRESH);
        BasedataEdit compview = this.getControl(ORG);
        compview.addBeforeF7SelectListener(this);
        PieChart pieChart = this.getControl("piechartap");
        pieChart.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.drawChart();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case BTN_REFRESH:
                this.drawChart();
                break;
            // The clicked slice name is matched against the same localized labels drawPieChart
            // gives its items. The "M" slice opens the list with checkresult "M" and the other
            // slice with "C". The raw date preset code, not the resolved range, is passed on for
            // the list plugin to use as a filter default.
            case "piechartap":
                String name = ((ChartClickEvent) evt).getName();
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId("bei_missingreord");
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.addCustPlugin("kd.tmc.bei.formplugin.home.MissRecordListClickShowPlugin");
                DynamicObjectCollection org = (DynamicObjectCollection) getModel().getValue(ORG);
                List orgid = org.stream().map(orgRow -> orgRow.get("fbasedataid.id")).collect(Collectors.toList());
                String range = (String) getModel().getValue(DATE);
                listShowParameter.getCustomParams().put(ORG, orgid);
                listShowParameter.getCustomParams().put(DATE, range);
                if (getMissName().equals(name)) {
                    listShowParameter.getCustomParams().put(CHECKRESULT, "M");
                    getView().showForm(listShowParameter);
                } else if (getNoMissName().equals(name)) {
                    listShowParameter.getCustomParams().put(CHECKRESULT, "C");
                    getView().showForm(listShowParameter);

                }
            default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propKey = e.getProperty().getName();
        switch (propKey) {
            // Any change to either filter redraws both the grid and the chart immediately.
            case ORG:
            case DATE:
                this.drawChart();
                break;
            default:
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propName = event.getProperty().getName();
        if (ORG.equals(propName)) {
           // The org picker is limited to orgs TmcOrgDataHelper authorises for the current user,
           // the BEI app and bei_missingreord. The filter is appended to the existing list filters
           // rather than replacing them.
           List orgid = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), TmcAppEnum.BEI.getId(), "bei_missingreord", "47150e89000000ac");
           QFilter qFilter = new QFilter("id", "in", orgid);
            ListShowParameter sp = (ListShowParameter) event.getFormShowParameter();
            sp.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The grid's focus row index is used directly as an index into the entry collection. This
        // works because setEntry creates rows in the order it reads them, and the stored recordid
        // is opened as a bill in a new tab.
        if ("showdetail".equals(operateKey)) {
            EntryGrid entryentity = this.getControl(ENTRY);
            int focusRow = entryentity.getEntryState().getFocusRow();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY);
            DynamicObject row = entryEntity.get(focusRow);
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("bei_missingreord");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setPkId(row.getLong(RECORDID));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * With no org chosen, all orgs authorised for the current user are used, so an empty selection
     * widens the query rather than emptying it. Both ends of the getDateRange pair are inclusive
     * bounds on bizdate.
     */
    private void drawChart() {
        DynamicObjectCollection orgCollection = (DynamicObjectCollection) this.getModel().getValue(ORG);
        Pair<Date, Date> dateRange = getDateRange();
        List orgid;
        if (EmptyUtil.isNoEmpty(orgCollection)) {
            orgid = orgCollection.stream().map(orgRow -> orgRow.get("fbasedataid.id")).collect(Collectors.toList());
        } else {
            orgid = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), TmcAppEnum.BEI.getId(), "bei_missingreord", "47150e89000000ac");

        }
        QFilter qFilter = new QFilter(COMPANY, "in", orgid).and(BIZDATE, ">=", dateRange.getLeft()).and(BIZDATE, "<=", dateRange.getRight())
                .and("checktype", "=", "B");
        DynamicObjectCollection records = QueryServiceHelper.query("bei_missingreord", "id recordid,company.id company,accountbank.bankaccountnumber bankaccountnumber,"
                                + "currency.id currency,bizdate,checkresult,correcttype,checkresultdesc",
                new QFilter[] {qFilter});
        // This runs before setEntry, so whatever it changes on the records reaches the grid rows.
        BalanceCheckErrorHelper.setLangCheckDesc(records);
        setEntry(records);
        drawPieChart(records);
    }

    /**
     * Replaces the grid's rows each time: it deletes the old rows, declares columns in a fixed
     * order, adds one row per "M" record, and batch-creates the rows between beginInit and
     * endInit. updateView then pushes the grid to the client.
     */
    private void setEntry(DynamicObjectCollection records) {
        this.getModel().deleteEntryData(ENTRY);
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        TableValueSetter valueSetter = new TableValueSetter(new String[0]);
        valueSetter.addField(COMPANY, new Object[0]);
        valueSetter.addField(BANKACCOUNT_NUMBER, new Object[0]);
        valueSetter.addField(CURRENCY, new Object[0]);
        valueSetter.addField(BIZDATE, new Object[0]);
        valueSetter.addField(CHECKRESULT, new Object[0]);
        valueSetter.addField(CHECKRESULT_DESC,new Object[0]);
        valueSetter.addField(RECORDID, new Object[0]);
        // Each addRow array must list values in the same order as the addField calls above; a
        // mismatch would put values into the wrong columns.
        records.stream().filter(record -> "M".equals(record.getString(CHECKRESULT)))
            .forEach(record -> valueSetter.addRow(new Object[]{record.getLong(COMPANY), record.getString(BANKACCOUNT_NUMBER),
                record.getLong(CURRENCY), record.getDate(BIZDATE), record.getString(CHECKRESULT),
                        record.getString(CHECKRESULT_DESC),record.getLong(RECORDID)}));
        dataModel.beginInit();
        dataModel.batchCreateNewEntryRow(ENTRY, valueSetter);
        dataModel.endInit();
        this.getView().updateView(ENTRY);
    }

    /**
     * The title shows the share of non-"M" records as a truncated percentage. For example, with 3
     * records and 1 "M", 2/3 is rounded HALF_UP to 0.667, moved to 66.7, cut down to 66, and shown
     * as "66%". With no records the rate is 0, and both slices have count 0.
     */
    private void drawPieChart(DynamicObjectCollection records) {
        int missCount = (int) records.stream().filter(record -> "M".equals(record.getString(CHECKRESULT))).count();
        int allCount = records.size();
        PieChart pieChart = this.getControl("piechartap");
        // This setup runs on every redraw, since drawChart reuses the same chart control.
        pieChart.createSeries("bei_missingreord");
        pieChart.clearData();
        pieChart.setShowTooltip(true);
        pieChart.setShowLegend(false);
        int noMissCount = allCount - missCount;
        long rate = allCount == 0 ? 0 :
               BigDecimal.valueOf(noMissCount).divide(BigDecimal.valueOf(allCount), 3, BigDecimal.ROUND_HALF_UP)
                .movePointRight(2).setScale(0, BigDecimal.ROUND_DOWN).longValue();
        pieChart.setTitlePropValue("text", rate + "%");
        pieChart.setTitlePropValue("top", "center");
        pieChart.setTitlePropValue("left", "center");
        Map<String, Object> map = new HashMap(8);
        map.put("color", "#000000");
        map.put("fontSize", 40);
        map.put("fontWeight", "normal");
        pieChart.setTitlePropValue("textStyle", map);
        PieSeries series = pieChart.createPieSeries(ResManager.loadKDString("\u5b8c\u6574\u7387", "DetailCorrectWarnCardPlugin_0", "tmc-bei-formplugin", new Object[0]));
        // There are two items in a fixed order: the non-"M" count first, then the "M" count. Their
        // names also serve as the identifiers click() compares.
        ItemValue[] data = new ItemValue[2];
        ItemValue noMissItem = new ItemValue(getNoMissName(), noMissCount, "#276ff5");
        ItemValue missItem = new ItemValue(getMissName(), missCount, "#ff991c");
        data[0] = noMissItem;
        data[1] = missItem;
        Map<String, Object> label = new HashMap(4);
        label.put("show", false);
        series.setPropValue("label", label);
        series.setRadius("50%", "70%");
        series.setCenter("50%", "50%");
        series.setData(data);
        pieChart.refresh();
    }

    /**
     * Maps the date preset to a start and end. "10" runs from the first day of the current week to
     * now, "13" from the start of today to now, and "63" from the first day of the month to now.
     * "11" and any other value run from DateUtils.getDataFormat(getLastDay(now, 1), true) to the
     * start of today.
     */
    private Pair<Date, Date> getDateRange() {
        Date curtime = new Date();
        String range = (String) getModel().getValue(DATE);
        switch (range) {
            case "10":
                return Pair.of(DateUtils.getFirstDayOfWeek(DateUtils.truncateDate(curtime)), curtime);
            case "11":
                return Pair.of(DateUtils.getDataFormat(DateUtils.getLastDay(curtime, 1), true), DateUtils.truncateDate(curtime));
            case "13":
                return Pair.of(DateUtils.truncateDate(curtime), curtime);
            case "63":
                return Pair.of(DateUtils.getFirstDayOfMonth(curtime), curtime);
            default:
                return Pair.of(DateUtils.getDataFormat(DateUtils.getLastDay(curtime, 1), true), DateUtils.truncateDate(curtime));
        }
    }

    /**
     * This label is both the pie item name and the string click() compares the clicked slice
     * against, so the two uses cannot drift apart.
     */
    private String getNoMissName() {
        return ResManager.loadKDString("\u5b8c\u6574\u8bb0\u5f55", "DetailCorrectWarnCardPlugin_2", "tmc-bei-formplugin", new Object[0]);
    }

    private String getMissName() {
        return ResManager.loadKDString("\u7f3a\u5931\u8bb0\u5f55", "DetailCorrectWarnCardPlugin_1", "tmc-bei-formplugin", new Object[0]);
    }
}
