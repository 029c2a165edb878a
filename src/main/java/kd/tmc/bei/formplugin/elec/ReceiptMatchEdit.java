/*
 * Drives a two-pane page that pairs electronic bank receipts (bei_elecreceipt) with bank
 * transaction details (bei_transdetail). It has a single-receipt tab and a many-to-one tab whose
 * controls carry a _multi suffix. The page cache is the shared state: the ISMULTI mode flag, the
 * receipt ids under IDS, the candidate detail ids under DETAILIDS, the last chosen receipt row,
 * and per-account dates and amounts that let the filter options be re-applied later. A receipt
 * selection or a filter option flows through getDetailListFilter into DETAILIDS, which setFilter
 * and refresh turn into list filters. Toolbar actions then match manually through handCheck
 * (directly, or via the file-match dialog and closedCallBack), match automatically through
 * autoCheck, or create details from receipts in gentrandetail; each saves what it produced, trims
 * the cached ids and refreshes both lists.
 */
package kd.tmc.bei.formplugin.elec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.tmc.bei.extpoint.receipt.IReceiptMatchTransDetail;
import kd.tmc.bei.business.helper.ElecMatchCheckHelper;
import kd.tmc.bei.business.helper.HandMatchServiceHelper;
import kd.tmc.bei.business.helper.TransDetailHelper;
import kd.tmc.bei.business.opservice.elec.ElecMatchDetailService;
import kd.tmc.bei.business.opservice.elec.ViewReceiptService;
import kd.tmc.bei.common.enums.ReceiptMatchTypeEnum;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.bei.common.helper.CodeRuleHelper;
import kd.tmc.bei.common.helper.SyncAutoBalanceHelper;
import kd.tmc.fbp.common.compare.api.CompareApi;
import kd.tmc.fbp.common.compare.api.impl.CompareApiImpl;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.enums.MatchRelEnum;
import kd.tmc.fbp.common.helper.GenBankcheckCode;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 电子回单手工匹配-新
 */
public class ReceiptMatchEdit extends AbstractBillPlugIn implements ListRowClickListener, HyperLinkClickListener, TabSelectListener, SetFilterListener {

    private static final Log logger = LogFactory.getLog(ReceiptMatchEdit.class);
    /**
     * Page-cache key for the JSON list of receipt ids this page works on. It is seeded from the
     * show parameter of the same name and shrinks as receipts get matched, so a matched receipt
     * disappears from the left list on the next refresh.
     */
    private static final String IDS = "ids";
    private static final String BILLNO = "billno";
    /**
     * Page-cache key for the JSON set of transaction-detail ids the right-hand lists may show. It
     * is rebuilt whenever the receipt selection or a filter option changes, and it holds null when
     * no detail qualifies.
     */
    private static final String DETAILIDS = "detailids";
    /**
     * Page-cache key holding "true" or "false" for whether the many-to-one tab is active. Nearly
     * every handler parses it to choose between the plain controls and their _multi twins.
     */
    private static final String ISMULTI = "ismulti";
    /**
     * Shared ordering for receipt and detail lists: bank account, then business date descending,
     * then currency, then bill number. Each place that sets a list filter sets this order right
     * after it.
     */
    private static final String ORDERBY_STR = "accountbank asc, bizdate desc, currency asc, billno asc";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        BillList elecBillList = getControl("billlistap_elec");
        BillList elecBillListMulti = getControl("billlistap_elec_multi");
        BillList tranBillList = getControl("billlistap_tran");
        BillList tranBillListMulti = getControl("billlistap_tran_multi");
        elecBillList.addListRowClickListener(this);
        elecBillList.addHyperClickListener(this);
        elecBillList.addSetFilterListener(this);
        elecBillListMulti.addListRowClickListener(this);
        elecBillListMulti.addHyperClickListener(this);
        elecBillListMulti.addSetFilterListener(this);
        tranBillList.addListRowClickListener(this);
        tranBillList.addHyperClickListener(this);
        tranBillList.addSetFilterListener(this);
        tranBillListMulti.addListRowClickListener(this);
        tranBillListMulti.addHyperClickListener(this);
        tranBillListMulti.addSetFilterListener(this);
        Tab tabAp = this.getControl("tabap");
        // Tab switches drive the mode change handled in tabSelected.
        tabAp.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The opener's ids parameter is cached as the string it arrives in; every later filter
        // parses it back as a JSON list.
        this.getPageCache().put(IDS, (String) this.getView().getFormShowParameter().getCustomParam(IDS));
        // 单选
        getPageCache().put(ISMULTI, String.valueOf(false));
        // 初始进入，根据电子回单过滤交易明细
        QFilter transDetailQfilter = this.getDetailListFilter(this.getElecFilter());
        // Only detail ids are read. setTranDetailFilter turns them into the DETAILIDS cache, which
        // setFilter later turns back into a list filter.
        DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail", "id", new QFilter[]{transDetailQfilter});
        // 缓存明细数据
        this.setTranDetailFilter(details);
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        BillList billList = (BillList) setFilterEvent.getSource();
        if ("bei_elecreceipt".equals(billList.getEntityId())) {
            setFilterEvent.addCustomQFilter(this.getElecFilter());
        } else if ("bei_transdetail".equals(billList.getEntityId())) {
            boolean isMulti = Boolean.parseBoolean(this.getPageCache().get(ISMULTI));
            Control transdetailtab = this.getControl(isMulti ? "transdetailtab_multi" : "transdetailtab");
            // The include-matched checkbox belongs to the active tab's transdetailtab control; in
            // multi mode the field name carries the _multi suffix.
            boolean includematched = (boolean) transdetailtab.getModel().getDataEntity().get(isMulti ? "includematched_multi" : "includematched");
            QFilter tranDetailFilter = this.getTranDetailFilter(includematched);
            BillList elecBillList = this.getControl(isMulti ? "billlistap_elec_multi" : "billlistap_elec");
            // Only the first ticked receipt supplies the currency. In multi mode,
            // getElecMultiFilter has already narrowed the left list to the first pick's account
            // and currency.
            if (!elecBillList.getSelectedRows().isEmpty()) {
                ListSelectedRow listSelectedRow = elecBillList.getSelectedRows().get(0);
                DynamicObject selectedElecReceipt = QueryServiceHelper.queryOne("bei_elecreceipt", "id,currency",
                        new QFilter[]{new QFilter("id", QCP.equals, listSelectedRow.getPrimaryKeyValue())});
                // A receipt deleted elsewhere while still listed makes queryOne return nothing.
                // Throwing stops the list load with a message rather than filtering on a missing
                // currency.
                if (EmptyUtil.isEmpty(selectedElecReceipt)) {
                    throw new KDBizException(ResManager.loadKDString("所选电子回单或交易明细数据已被删除，请检查。", "ReceiptMatchEdit_21", "tmc-bei-formplugin", new Object[0]));
                }
                tranDetailFilter.and("currency", QCP.equals, selectedElecReceipt.getLong("currency"));
            }
            setFilterEvent.addCustomQFilter(tranDetailFilter);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        boolean isMulti = "multi2oneap".equals(tabKey);
        boolean isMultiBefore = Boolean.parseBoolean(getPageCache().get(ISMULTI));
        // isMulti与isMultiBefore相同代表未切换模式
        if (isMulti == isMultiBefore) {
            return;
        }
        // 记录切换后的模式
        getPageCache().put(ISMULTI, String.valueOf(isMulti));
        if (isMulti) {
            BillList elecBillList = this.getControl("billlistap_elec_multi");
            BillList tranBillList = this.getControl("billlistap_tran_multi");
            elecBillList.clearSelection();
            tranBillList.clearSelection();
            // The data entity can be null while the page is not set up; the lists are then left
            // untouched.
            if (this.getModel().getDataEntity() != null) {
                QFilter transDetailQfilter = this.getDetailListFilter(this.getElecFilter());
                DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail", "id", new QFilter[]{transDetailQfilter});
                // 缓存明细数据
                this.setTranDetailFilter(details);
                // 指定多选模式排序方式
                elecBillList.setOrderBy(ORDERBY_STR);
                tranBillList.setOrderBy(ORDERBY_STR);
                tranBillList.refresh();
                elecBillList.refresh();
            }
        } else {
            // 切换回单选时恢复原勾选行
            BillList elecBillList = this.getControl("billlistap_elec");
            // Selecting the rows the single list already records as selected makes its earlier
            // pick visible again after the other tab was in use.
            elecBillList.selectRows(elecBillList.getSelectedRows().getRowKeys());
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //获取参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String ids = (String) formShowParameter.getCustomParam(IDS);
        this.getPageCache().put(IDS, ids);
        BillList elecBillList = this.getControl("billlistap_elec");
        if (this.getModel().getDataEntity() != null) {
            elecBillList.setFilter(this.getElecFilter());
            // 指定排序：①银行账户②交易日期倒序③币别④单据编号
            elecBillList.setOrderBy(ORDERBY_STR);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 左侧列表默认勾选首行
        boolean isMulti = Boolean.parseBoolean(getPageCache().get(ISMULTI));
        BillList billList = this.getControl(isMulti ? "billlistap_elec_multi" : "billlistap_elec");
        if (this.getModel().getDataEntity() != null && EmptyUtil.isNoEmpty(getPageCache().get(IDS))) {
            billList.selectRows(0);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // 联查回单、批量联查回单 - 提前校验待操作数据是否已被删除
        if ("viewreceipt".equals(operateKey) || "batchviewreceipt".equals(operateKey)) {
            checkBillExist();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (("viewreceipt".equals(args.getOperateKey()) || "batchviewreceipt".equals(args.getOperateKey()))
                && args.getOperationResult().isSuccess()) {
            boolean isMulti = Boolean.parseBoolean(getPageCache().get(ISMULTI));
            BillList elecBillList = this.getControl(isMulti ? "billlistap_elec_multi" : "billlistap_elec");
            ListSelectedRowCollection selectedRows = elecBillList.getSelectedRows();
            // With no ticked receipt there is nothing to show, so the method returns without a
            // message.
            if (selectedRows == null || selectedRows.isEmpty()) {
                return;
            }
            ViewReceiptService viewReceiptService = new ViewReceiptService();
            String receiptPdfUrl = viewReceiptService.getReceiptPdfUrl(this.getView().getPageId(), selectedRows.getPrimaryKeyValues());
            if (EmptyUtil.isEmpty(receiptPdfUrl)) {
                this.getView().showTipNotification(ResManager.loadKDString("电子回单%s文件路径为空，请检查。", "ReceiptMatchEdit_18", "tmc-bei-formplugin", new Object[]{selectedRows.get(0).getBillNo()}));
            } else {
                openForm(receiptPdfUrl);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        boolean isMulti = Boolean.parseBoolean(getPageCache().get(ISMULTI));
        // 待操作数据是否已被删除
        checkBillExist();
        // Manual match needs a selection on both sides. It is refused when any chosen detail
        // already has a receipt, or when the chosen receipts mix file-type and ordinary ones.
        // All-file selections go through the file dialog; all-ordinary ones go straight to
        // handCheck with isFile false.
        if ("handmatch".equals(key)) {
            BillList elecBillList = this.getControl(isMulti ? "billlistap_elec_multi" : "billlistap_elec");
            BillList tranBillList = this.getControl(isMulti ? "billlistap_tran_multi" : "billlistap_tran");
            ListSelectedRowCollection elecSelect = elecBillList.getSelectedRows();
            ListSelectedRowCollection tranSelect = tranBillList.getSelectedRows();
            if (elecSelect.isEmpty() || tranSelect.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ReceiptMatchEdit_0", "tmc-bei-formplugin", new Object[0]));
                return;
            }
            List<Long> elecIdList = getBillIdFromRow(elecSelect);
            List<Long> tranIdList = getBillIdFromRow(tranSelect);
            // 业务控制：交易明细数据，是否已存在电子回单匹配数据，有则提示不允许再次匹配
            DynamicObjectCollection selectedTransdetail = QueryServiceHelper.query("bei_transdetail", "id,ismatchereceipt,detailid",
                    new QFilter[]{new QFilter("id", QCP.in, tranIdList)});
            // ismatchereceipt is read as a boolean here. The message lists the transaction serial
            // numbers (detailid) of the details that are already matched.
            List<String> matchedDetailIds = selectedTransdetail.stream().filter(e -> (boolean) e.get("ismatchereceipt"))
                    .map(t -> t.getString("detailid")).collect(Collectors.toList());
            if (!matchedDetailIds.isEmpty()) {
                String detailIds = String.join(",", matchedDetailIds);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("交易流水号为%s的交易明细已匹配电子回单，不能再次匹配。", "ReceiptMatchEdit_14", "tmc-bei-formplugin", new Object[]{}), detailIds));
                return;
            }
            // 业务控制：电子回单同时包含非文件类与文件类电子回单，不能进行匹配
            List<Long> elecFileIds = checkHandMatchElecFile(elecIdList);
            // A mixed selection has some, but not all, receipts of file type. Example: three
            // ticked receipts, one of them file-type, give sizes 1 and 3, so the match is refused;
            // three file-type receipts out of three go to the dialog.
            if (!elecFileIds.isEmpty() && (elecFileIds.size() != elecIdList.size())) {
                this.getView().showTipNotification(ResManager.loadKDString("已勾选电子回单数据同时包含非文件类与文件类电子回单，不能进行匹配，请检查。", "ReceiptMatchEdit_19", "tmc-bei-formplugin", new Object[]{}));
                return;
            }
            if (!elecFileIds.isEmpty()) {
                this.showHandMatchFileView(elecFileIds, tranIdList);
            } else {
                handCheck(elecIdList, tranIdList, false);
            }
        } else if ("refresh".equals(key)) {
            // 刷新
            refresh();
            // 刷新后保持RowIndex
            BillList elecBillList = this.getControl(isMulti ? "billlistap_elec_multi" : "billlistap_elec");
            // 多选模式不做RowIndex保持
            if (getPageCache().get("selectedElecBeforeIndex") != null && !isMulti) {
                // The stored value is the row key that listRowClick recorded; it is used here as a
                // row index because refresh() just cleared every selection.
                int rowIndex = Integer.parseInt(getPageCache().get("selectedElecBeforeIndex"));
                elecBillList.selectRows(rowIndex);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "ReceiptMatchEdit_11", "tmc-bei-formplugin", new Object[]{}));
        } else if ("gentrandetail".equals(key)) {
            // 手工生成明细
            gentrandetail();
        } else if ("automatch".equals(key)) {
            // 缓存中的电子回单主键、交易明细主键
            String ids = this.getPageCache().get(IDS);
            // Both id lists come from the page cache, not from the ticked rows, so automatch
            // covers every receipt and candidate detail currently loaded for the page.
            List<Object> elecAllList = JSON.parseArray(ids, Object.class);
            String detailids = this.getPageCache().get(DETAILIDS);
            List<Object> tranAllList = JSON.parseArray(detailids, Object.class);
            // DETAILIDS holds null when no candidate details were found, and that case also stops
            // here.
            if (elecAllList == null || elecAllList.isEmpty() || tranAllList == null || tranAllList.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("电子回单数据或交易明细数据不能为空。", "ReceiptMatchEdit_16", "tmc-bei-formplugin", new Object[]{}));
                return;
            }
            logger.info("电子回单数量：{}, 交易明细数量：{}", elecAllList.size(), tranAllList.size());
            // 业务控制：存在电子回单号为空的电子回单时不允许一键匹配
            DynamicObjectCollection elecObjs = QueryServiceHelper.query("bei_elecreceipt", "id,receiptno,detailid",
                    new QFilter[]{new QFilter("id", QCP.in, elecAllList)});
            // A receipt with an empty receipt number blocks the whole run. Their transaction
            // serial numbers are gathered in a set, so each appears once in the message.
            Set<String> noReceiptNoDetailIds = elecObjs.stream().filter(e -> EmptyUtil.isEmpty(e.get("receiptno"))).map(t -> String.valueOf(t.get("detailid"))).collect(Collectors.toSet());
            if (!EmptyUtil.isEmpty(noReceiptNoDetailIds)) {
                String detailIds = String.join(",", noReceiptNoDetailIds);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("交易流水号为%s的电子回单的电子回单号为空，不允许进行匹配。", "ReceiptMatchEdit_15", "tmc-bei-formplugin", new Object[]{}), detailIds));
                return;
            }
            autoCheck(elecAllList, tranAllList);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        if (BILLNO.equals(fieldName)) {
            BillList billList = (BillList) hyperLinkClickEvent.getSource();
            String entityId = billList.getEntityId();
            boolean isMulti = Boolean.parseBoolean(getPageCache().get(ISMULTI));
            // 待操作数据是否已被删除
            checkBillExist();
            if ("bei_elecreceipt".equals(entityId)) {
                BillList elecBillList = this.getControl(isMulti ? "billlistap_elec_multi" : "billlistap_elec");
                ListSelectedRow listSelectedRow = elecBillList.getCurrentSelectedRowInfo();
                BillShowParameter showForm = new BillShowParameter();
                showForm.setFormId(entityId);
                showForm.getOpenStyle().setShowType(ShowType.Modal);
                //设置弹出界面的宽度高度
                StyleCss styleCss = new StyleCss();
                styleCss.setWidth("1080");
                styleCss.setHeight("750");
                showForm.getOpenStyle().setInlineStyleCss(styleCss);
                showForm.setPkId(listSelectedRow.getPrimaryKeyValue());
                getView().showForm(showForm);
            } else if ("bei_transdetail".equals(entityId)) {
                BillList tranBillList = this.getControl(isMulti ? "billlistap_tran_multi" : "billlistap_tran");
                ListSelectedRow listSelectedRow = tranBillList.getCurrentSelectedRowInfo();
                BillShowParameter showForm = new BillShowParameter();
                showForm.setFormId(entityId);
                showForm.getOpenStyle().setShowType(ShowType.Modal);
                //设置弹出界面的宽度高度
                StyleCss styleCss = new StyleCss();
                styleCss.setWidth("1080");
                styleCss.setHeight("750");
                showForm.getOpenStyle().setInlineStyleCss(styleCss);
                showForm.setPkId(listSelectedRow.getPrimaryKeyValue());
                showForm.setStatus(OperationStatus.VIEW);
                getView().showForm(showForm);
            }
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListRowClickListener.super.listRowClick(evt);
        Control source = (Control) evt.getSource();
        boolean isMulti = Boolean.parseBoolean(getPageCache().get(ISMULTI));
        BillList elecBillList = this.getControl(isMulti ? "billlistap_elec_multi" : "billlistap_elec");
        BillList tranBillList = this.getControl(isMulti ? "billlistap_tran_multi" : "billlistap_tran");
        ListSelectedRow transCurrentSelectInfo = tranBillList.getCurrentSelectedRowInfo();
        // 左侧列表数据校验-初值
        int rowIndex = 0;
        long pkValueBefore = 0;
        Long primaryKeyValue = 0L;
        ListSelectedRow currentSelectedRowInfo = elecBillList.getCurrentSelectedRowInfo();
        // 读取上次勾选的行号与主键
        if (getPageCache().get("selectedElecBeforeIndex") != null) {
            rowIndex = Integer.parseInt(getPageCache().get("selectedElecBeforeIndex"));
            pkValueBefore = Long.parseLong(getPageCache().get("selectedElecBeforePK"));
        }
        ListSelectedRowCollection selectedRows = elecBillList.getSelectedRows();
        if (!selectedRows.isEmpty()) {
            // 记录当前勾选的行号与主键
            getPageCache().put("selectedElecBeforeIndex", String.valueOf(selectedRows.get(0).getRowKey()));
            getPageCache().put("selectedElecBeforePK", String.valueOf(selectedRows.get(0).getPrimaryKeyValue()));
        } else {
            // 无勾选行时清除多选标记
            if (isMulti && getPageCache().get("multiSelect") != null) {
                getPageCache().remove("multiSelect");
            }
        }
        final Set<Long> pkSet = new HashSet<>(selectedRows.size());
        // 单选模式下当前无选中行时，恢复原勾选行
        if ((currentSelectedRowInfo == null || currentSelectedRowInfo.getPrimaryKeyValue() == null) && !isMulti) {
            elecBillList.selectRows(rowIndex);
        }
        // Example: in single mode with receipt 10 ticked, the filter becomes id in 10; in multi
        // mode with 10 and 11 ticked, pkSet holds both; with nothing ticked in single mode, the
        // stored previous key is reused.
        if (selectedRows.size() == 1) {
            // 回单单选更换
            primaryKeyValue = (Long) selectedRows.get(0).getPrimaryKeyValue();
        } else if (selectedRows.size() > 1  && isMulti) {
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            pkSet.addAll(Arrays.stream(primaryKeyValues).map(pk -> Long.valueOf(pk.toString())).collect(Collectors.toSet()));
        } else {
            // 未切换回单，还原上次的主键
            primaryKeyValue = pkValueBefore;
        }
        QFilter qFilter = null;
        // In multi mode with nothing ticked, the filter falls back to every cached receipt, so the
        // detail list shows candidates for all of them again.
        if (isMulti && selectedRows.isEmpty()) {
            qFilter = this.getElecFilter();
        } else {
            // QCP.in receives either one key or a set; when pkSet is empty, the single
            // primaryKeyValue is used.
            qFilter = new QFilter("id", QCP.in, pkSet.isEmpty() ? primaryKeyValue : pkSet);
        }
        DynamicObjectCollection selectedElecReceipt = QueryServiceHelper.query("bei_elecreceipt", "id,debitamount,creditamount,bizdate,accountbank.id,currency",
                new QFilter[]{qFilter});
        Control transdetailtab = this.getControl(isMulti ? "transdetailtab_multi" : "transdetailtab");
        boolean includematched = (boolean) transdetailtab.getModel().getDataEntity().get(isMulti ? "includematched_multi" : "includematched");
        // An empty result, for example key 0 when nothing was stored, ends with a tip and leaves
        // the filters and the cache as they were.
        if (EmptyUtil.isNoEmpty(selectedElecReceipt)) {
            QFilter transDetailQfilter = this.getDetailListFilter(qFilter);
            DynamicObjectCollection detailObjs = QueryServiceHelper.query("bei_transdetail", "id", new QFilter[]{transDetailQfilter});
            //缓存交易明细id
            this.setTranDetailFilter(detailObjs);
            if (this.getModel().getDataEntity() != null) {
                elecBillList.setFilter(this.getElecFilter());
                tranBillList.setFilter(this.getTranDetailFilter(includematched));
                // 指定排序：①银行账户②交易日期倒序③币别④单据编号
                elecBillList.setOrderBy(ORDERBY_STR);
                tranBillList.setOrderBy(ORDERBY_STR);
            }
            //左右两边列表回显勾选效果
            if (StringUtils.equals(isMulti ? "billlistap_elec_multi" : "billlistap_elec", source.getKey())) {
                tranBillList.clearSelection();
                tranBillList.refresh();
                if (isMulti) {
                    // 首次勾选时按所选回单的账户、币别过滤左侧列表
                    if (!selectedRows.isEmpty() && getPageCache().get("multiSelect") == null) {
                        elecBillList.setFilter(this.getElecMultiFilter());
                        elecBillList.setOrderBy(ORDERBY_STR);
                        getPageCache().put("multiSelect", Arrays.toString(selectedRows.getPrimaryKeyValues()));
                        elecBillList.refresh();
                    } else if (selectedRows.isEmpty()) {
                        // 处理点击空白处不取消勾选的问题
                        elecBillList.clearSelection();
                        elecBillList.refresh();
                    }
                }
            } else if (StringUtils.equals(isMulti ? "billlistap_tran_multi" : "billlistap_tran", source.getKey())) {
                // 右侧点击事件只在触发勾选切换时刷新
                if ((transCurrentSelectInfo == null || transCurrentSelectInfo.getPrimaryKeyValue() ==null)
                        && evt.getListSelectedRowCollection().size() != tranBillList.getSelectedRows().size()
                        && (transCurrentSelectInfo != null || tranBillList.getSelectedRows().size() != 1)) {
                    // Reached only when the click left no current detail row, the event's row
                    // collection differs in size from the list's selection, and it is not the case
                    // of no current row info with exactly one ticked row.
                    tranBillList.refresh();
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条电子回单数据。", "ReceiptMatchEdit_12", "tmc-bei-formplugin", new Object[]{}));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeData = e.getChangeSet();
        // 仅过滤条件的属性值改变时需要刷新
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        if (newValue == oldValue) {
            return;
        }
        boolean isMulti = Boolean.parseBoolean(getPageCache().get(ISMULTI));
        BillList elecBillList = this.getControl(isMulti ? "billlistap_elec_multi" : "billlistap_elec");
        BillList tranBillList = this.getControl(isMulti ? "billlistap_tran_multi" : "billlistap_tran");
        Control transdetailtab = this.getControl(isMulti ? "transdetailtab_multi" : "transdetailtab");
        boolean moneyexactmatch = (boolean) transdetailtab.getModel().getDataEntity().get(isMulti ? "moneyexactmatch_multi" : "moneyexactmatch");
        boolean bizdateexactmatch = (boolean) transdetailtab.getModel().getDataEntity().get(isMulti ? "bizdateexactmatch_multi" : "bizdateexactmatch");
        boolean includematched = (boolean) transdetailtab.getModel().getDataEntity().get(isMulti ? "includematched_multi" : "includematched");
        boolean includelessbizmoney = (boolean) transdetailtab.getModel().getDataEntity().get(isMulti ? "includelessbizmoney_multi" : "includelessbizmoney");
        Set<Object> cacheBankIdSet = JSON.parseObject(this.getPageCache().get("cacheBankId"), Set.class);
        Map<Long, JSONArray> cacheBizDateMap = JSON.parseObject(this.getPageCache().get("cacheBizDate"), Map.class);
        Map<Long, JSONArray> cacheDebitAmtMap = JSON.parseObject(this.getPageCache().get("cacheDebitamount"), Map.class);
        Map<Long, JSONArray> cacheCreditAmtMap = JSON.parseObject(this.getPageCache().get("cacheCreditamount"), Map.class);
        // 没有电子回单时没有可过滤的交易明细
        if (cacheBankIdSet == null) {
            return;
        }
        QFilter transDetailQfilter = null;
        for(Object object : cacheBankIdSet) {
            Long bankAcctId = (Long)object;
            QFilter subFilter = new QFilter("accountbank", QCP.equals, bankAcctId);
            if (bizdateexactmatch) {
                // Dates were cached as yyyy-MM-dd strings and are parsed back to Date for the IN
                // condition.
                List<String> bizDateSet = cacheBizDateMap.get(bankAcctId).toJavaList(String.class);
                subFilter.and(new QFilter("bizdate", QCP.in, bizDateSet.stream()
                        .map(date -> DateUtils.stringToDate(date, "yyyy-MM-dd")).collect(Collectors.toSet())));
            }
            List<BigDecimal> cacheDebitAmtList = cacheDebitAmtMap.get(bankAcctId).toJavaList(BigDecimal.class);
            List<BigDecimal> cacheCreditAmtList = cacheCreditAmtMap.get(bankAcctId).toJavaList(BigDecimal.class);
            if (moneyexactmatch || includelessbizmoney) {
                QFilter moneyFilter = null;
                QFilter lessFilter = null;
                // An account's debit and credit lists are parallel, one entry per receipt, so
                // index i pairs the two amounts of the same receipt.
                for (int i = 0; i < cacheDebitAmtList.size() && i < cacheCreditAmtList.size(); ++i) {
                    BigDecimal debitAmt = cacheDebitAmtList.get(i);
                    BigDecimal creditAmt = cacheCreditAmtList.get(i);
                    if (moneyexactmatch) {
                        moneyFilter = getMoneyFilter(debitAmt, creditAmt, moneyFilter, false);
                    }
                    if (includelessbizmoney) {
                        lessFilter = this.getLessFilter(debitAmt, creditAmt, lessFilter);
                    }
                }
                BigDecimal sumDebitAmt = BigDecimal.ZERO;
                BigDecimal sumCreditAmt = BigDecimal.ZERO;
                for (BigDecimal debitAmt : cacheDebitAmtList) {
                    sumDebitAmt = sumDebitAmt.add(debitAmt);
                }
                for (BigDecimal creditAmt : cacheCreditAmtList) {
                    sumCreditAmt = sumCreditAmt.add(creditAmt);
                }
                // With only the less-than option on, the less filter alone is added. With exact
                // match on, the summed condition is ORed in; if the less filter also exists, exact
                // and less conditions are ORed together, so a detail passing either is kept.
                if (moneyFilter == null) {
                    if (lessFilter != null) {
                        subFilter.and(lessFilter);
                    }
                } else {
                    // isSum is true only when the account has more than one receipt. With one
                    // receipt, the per-receipt condition is ORed in a second time, which leaves
                    // the result the same.
                    moneyFilter = getMoneyFilter(sumDebitAmt, sumCreditAmt, moneyFilter, cacheDebitAmtList.size() > 1 && cacheCreditAmtList.size() > 1);
                    if (lessFilter != null) {
                        lessFilter.or(moneyFilter);
                        subFilter.and(lessFilter);
                    } else {
                        subFilter.and(moneyFilter);
                    }
                }
            }
            // Conditions of different accounts are ORed, each pairing accountbank = X with its own
            // date and amount limits.
            transDetailQfilter = transDetailQfilter == null ? subFilter : transDetailQfilter.or(subFilter);
        }
        if (transDetailQfilter == null) {
            // An empty cached account set leaves the filter null; the fallback then requires only
            // a non-null receipt number on the detail.
            transDetailQfilter = new QFilter("receiptno", QCP.is_notnull, null);
        }
        if (!includematched) {
            QFilter matchedFilter = new QFilter("ismatchereceipt", "=", "0");
            transDetailQfilter.and(matchedFilter);
        }
        // 按所选电子回单的币别过滤交易明细
        if (!elecBillList.getSelectedRows().isEmpty()) {
            ListSelectedRow listSelectedRow = elecBillList.getSelectedRows().get(0);
            DynamicObject selectedElecReceipt = QueryServiceHelper.queryOne("bei_elecreceipt", "id,currency",
                    new QFilter[]{new QFilter("id", QCP.equals, listSelectedRow.getPrimaryKeyValue())});
            if (EmptyUtil.isEmpty(selectedElecReceipt)) {
                throw new KDBizException(ResManager.loadKDString("所选电子回单或交易明细数据已被删除，请检查。", "ReceiptMatchEdit_21", "tmc-bei-formplugin", new Object[0]));
            }
            transDetailQfilter.and("currency", QCP.equals, selectedElecReceipt.getLong("currency"));
        }
        DynamicObjectCollection detailObjs = QueryServiceHelper.query("bei_transdetail", "id", new QFilter[]{transDetailQfilter});
        // 缓存明细数据
        this.setTranDetailFilter(detailObjs);
        // The new DETAILIDS become the list filter through getTranDetailFilter, which adds the
        // unmatched condition again when include-matched is off.
        if (this.getModel().getDataEntity() != null) {
            elecBillList.setFilter(this.getElecFilter());
            tranBillList.setFilter(this.getTranDetailFilter(includematched));
            // 指定排序：①银行账户②交易日期倒序③币别④单据编号
            elecBillList.setOrderBy(ORDERBY_STR);
            tranBillList.setOrderBy(ORDERBY_STR);
            tranBillList.clearSelection();
            tranBillList.refresh();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("handMatchFileCallBack".equals(actionId)) {
            Map<String, List<Long>> returnMap = (Map<String, List<Long>>) closedCallBackEvent.getReturnData();
            if (!EmptyUtil.isEmpty(returnMap)) {
                handCheck(returnMap.get("elecFileIds"), returnMap.get("transIds"), true);
            }
        }
    }

    /**
     * 一键匹配
     *
     * @param elecAllList 电子回单集合
     * @param tranAllList 交易明细集合
     */
    private void autoCheck(List<Object> elecAllList, List<Object> tranAllList) {
        // CompareApi pairs receipts with details, taking both id lists, both entity keys and
        // "company". Each result with ids on both sides is applied as a one-to-one match using
        // only the first id of each side; any further ids in that result are left alone.
        CompareApi compareApi = new CompareApiImpl();
        List<CompareResult> compareResults = compareApi.compare(elecAllList, tranAllList, "bei_elecreceipt", "bei_transdetail", "company");
        Set<Long> removeElecIds = new HashSet<>();
        List<DynamicObject> successElec = new ArrayList<>();
        List<DynamicObject> successTran = new ArrayList<>();
        Set<Long> matchRelatedBizBillSet = new HashSet<>(4);
        ElecMatchDetailService elecMatchDetailService = new ElecMatchDetailService();
        for (CompareResult compareResult : compareResults) {
            Set<Object> elecIdSet = compareResult.getSrcIdSet();
            Set<Object> tranIdSet = compareResult.getTarIdSet();
            // Results that are empty on either side are skipped.
            if (!elecIdSet.isEmpty() && !tranIdSet.isEmpty()) {
                Object elecId = elecIdSet.iterator().next();
                Object tranId = tranIdSet.iterator().next();
                // Each pair is loaded as a full entity so its match fields and entries can be
                // written. Saving waits until every pair has been processed.
                DynamicObject elecObj = BusinessDataServiceHelper.loadSingle(elecId, "bei_elecreceipt");
                DynamicObject tranObj = BusinessDataServiceHelper.loadSingle(tranId, "bei_transdetail");
                elecObj.set("ismatch", Boolean.TRUE);
                // 币别：电子回单币别为空时同步交易明细币别
                elecObj.set("currency", elecObj.getDynamicObject("currency") == null ? tranObj.getDynamicObject("currency") : elecObj.getDynamicObject("currency"));
                DynamicObjectCollection matchdetailentry = elecObj.getDynamicObjectCollection("matchdetailentry");
                DynamicObject entry = matchdetailentry.addNew();
                entry.set("e_transdetailid", tranObj.getLong("id"));
                entry.set("e_bankcheckflag", tranObj.getString("bankcheckflag"));
                // 将交易明细的扩展数据复制到电子回单
                elecObj.set("extdata", tranObj.getString("extdata"));
                BigDecimal debitamount = tranObj.getBigDecimal("debitamount");
                BigDecimal creditamount = tranObj.getBigDecimal("creditamount");
                // 文件类回单交易明细的金额填充上
                if (ElecMatchCheckHelper.checkReceiptIsFile(elecObj)) {
                    elecObj.set("debitamount", debitamount);
                    elecObj.set("creditamount", creditamount);
                }
                // amount is the size of the first non-zero side, and creditdebitflag records its
                // direction after sign correction. Examples: debit 80 gives 80 and "1"; debit -80
                // gives 80 and "2"; debit 0 with credit -30 gives 30 and "1"; debit 0 with credit
                // 30 gives 30 and "2". handCheck applies the same rule.
                if (debitamount.compareTo(BigDecimal.ZERO) > 0) {
                    elecObj.set("amount", debitamount);
                    elecObj.set("creditdebitflag", "1");
                } else if (debitamount.compareTo(BigDecimal.ZERO) < 0) {
                    elecObj.set("amount", debitamount.abs());
                    elecObj.set("creditdebitflag", "2");
                } else if (creditamount.compareTo(BigDecimal.ZERO) < 0) {
                    elecObj.set("amount", creditamount.abs());
                    elecObj.set("creditdebitflag", "1");
                } else {
                    elecObj.set("amount", creditamount);
                    elecObj.set("creditdebitflag", "2");
                }
                // 将交易明细对应字段数据填充到电子回单，电子回单字段为空时取交易明细的值
                ElecMatchCheckHelper.setFieldValue(tranObj, elecObj);
                elecObj.set("oppunit", EmptyUtil.isEmpty(elecObj.getString("oppunit")) ? tranObj.getString("oppunit") : elecObj.getString("oppunit"));
                elecObj.set("oppbanknumber", EmptyUtil.isEmpty(elecObj.getString("oppbanknumber")) ? tranObj.getString("oppbanknumber") : elecObj.getString("oppbanknumber"));
                elecObj.set("oppbank", EmptyUtil.isEmpty(elecObj.getString("oppbank")) ? tranObj.getString("oppbank") : elecObj.getString("oppbank"));
                // 摘要：优先取电子回单，电子回单摘要为空或为银行回单文件时取交易明细
                elecObj.set("description", (EmptyUtil.isEmpty(elecObj.getString("description")) || BeiHelper.isReceiptFileFromBank(elecObj)) ? tranObj.getString("description") : elecObj.getString("description"));
                elecObj.set("bankcheckflag", tranObj.getString("bankcheckflag"));
                // Matches made here carry the PARSE match type; handCheck writes HANDLE instead.
                elecObj.set("matchtype", ReceiptMatchTypeEnum.PARSE.getValue());
                elecObj.set("matcher", RequestContext.get().getCurrUserId());
                elecObj.set("matchtime", new Date());
                // The detail's matched flag is set as the string "1" here and in gentrandetail,
                // while handCheck sets Boolean.TRUE.
                tranObj.set("ismatchereceipt", "1");
                // 将回单号赋值给交易明细
                tranObj.set("receiptno", elecObj.get("receiptno"));
                HandMatchServiceHelper.setMatchReceiptEntry(tranObj, elecObj.getLong("id"), elecObj.getString("receiptno"));
                // Extension plugins see each pair before anything is saved, so values they set are
                // persisted with the match.
                afterMatchFieldValueCover(MatchRelEnum.ONE_TO_ONE, Collections.singletonList(elecObj), Collections.singletonList(tranObj));
                successElec.add(elecObj);
                successTran.add(tranObj);
                removeElecIds.add((Long) elecId);
                // 查询交易明细关联的付款单
                Set<Long> billIds = elecMatchDetailService.checkBizBillGetReceipt("cas_paybill", "bei_transdetail", tranObj.getLong("id"), tranObj.getString("bankcheckflag"));
                if (!billIds.isEmpty()) {
                    matchRelatedBizBillSet.addAll(billIds);
                }
            }
        }

        // Both lists grow together, so they are either both empty or both filled.
        if (!successElec.isEmpty() && !successTran.isEmpty()) {
            SaveServiceHelper.save(successElec.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(successTran.toArray(new DynamicObject[0]));
            // 业务控制：更新缓存中的回单主键ID
            elecAllList.removeAll(removeElecIds);
            // 查询回单账户
            DynamicObjectCollection remainingReceipts = QueryServiceHelper.query("bei_elecreceipt", "id,accountbank.id,ismatch", new QFilter[]{new QFilter("id", QCP.in, elecAllList)});
            Set<Long> accountbanks = new HashSet<>();
            if (!EmptyUtil.isEmpty(remainingReceipts)) {
                accountbanks = remainingReceipts.stream().map(e -> Long.parseLong(e.get("accountbank.id").toString())).collect(Collectors.toSet());
            }
            QFilter detailFilter = new QFilter("accountbank", QCP.in, accountbanks).and(new QFilter("ismatchereceipt", QCP.equals, "0"));
            DynamicObjectCollection detailObjs = QueryServiceHelper.query("bei_transdetail", "id", new QFilter[]{detailFilter});
            // 缓存明细数据
            this.setTranDetailFilter(detailObjs);
            String elecIdsJson = JSON.toJSONString(elecAllList);
            this.getPageCache().put(IDS, elecIdsJson);
            this.getView().showSuccessNotification(ResManager.loadKDString("匹配完成，成功匹配%s条数据。", "ReceiptMatchEdit_6", "tmc-bei-formplugin", new Object[]{successElec.size()}));
            //刷新
            refresh();
            if (!matchRelatedBizBillSet.isEmpty()) {
                // 处理匹配关联的付款单
                ElecMatchCheckHelper.setBizBillGetReceipt("cas_paybill", matchRelatedBizBillSet, false);
            }
        } else if (successElec.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("匹配完成，没有符合匹配规则的数据。", "ReceiptMatchEdit_5", "tmc-bei-formplugin", new Object[]{}));
        }
    }

    /**
     * 手工生成交易明细数据
     */
    private void gentrandetail() {
        // Creates one transaction detail per ticked receipt and links the two. Receipts from the
        // bank interface, receipts that already have match entries and receipts without a receipt
        // number are skipped with a per-bill message. A generated detail whose serial number
        // repeats within the batch or already exists is dropped with its receipt before saving.
        // Saved details get balances generated, and the linked receipts leave the page's id list.
        boolean isMulti = Boolean.parseBoolean(getPageCache().get(ISMULTI));
        BillList elecBillList = this.getControl(isMulti ? "billlistap_elec_multi" : "billlistap_elec");
        ListSelectedRowCollection elecSelect = elecBillList.getSelectedRows();
        if (elecSelect.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的回单数据。", "ReceiptMatchEdit_3", "tmc-bei-formplugin", new Object[]{}));
            return;
        }
        List<Long> ids = getSelectedIdList(elecSelect);
        // The load includes the match entry, so receipts that are already matched can be detected
        // below.
        DynamicObject[] receipts = BusinessDataServiceHelper.load("bei_elecreceipt", "id,transdetailid,biztype,company,receiptno,billno,bizdate,currency,bank,description,bizrefno,debitamount,creditamount,oppunit,oppbanknumber,oppbank,detailid,accountbank,ismatch,datasource,bankcheckflag,matchdetailentry,matchdetailentry.e_transdetailid,matchdetailentry.e_bankcheckflag",
                new QFilter[]{new QFilter("id", QCP.in, ids)});
        Map<String, String> failMessages = new HashMap<>(receipts.length);
        List<DynamicObject> successReceipt = new ArrayList<>(receipts.length);
        List<DynamicObject> tranList = new ArrayList<>();
        String downloadMessage = ResManager.loadKDString("来源银企接口的电子回单不支持手工生成交易明细，请联机下载。", "ReceiptMatchEdit_2", "tmc-bei-formplugin", new Object[]{});
        String regenMessage = ResManager.loadKDString("回单数据中已存在对应的交易明细，请重新选择。", "ReceiptMatchEdit_4", "tmc-bei-formplugin", new Object[]{});
        String matchMessage = ResManager.loadKDString("当前电子回单的电子回单号为空，不允许进行匹配。", "ReceiptMatchEdit_8", "tmc-bei-formplugin", new Object[]{});
        List<String> transDetailIdList = new ArrayList<>(16);
        Map<String, Integer> countMap = new HashMap<>(16);
        //预先生成交易明细主键
        String tableName = EntityMetadataCache.getDataEntityType("bei_transdetail").getAlias();
        // One id is reserved per loaded receipt and taken by position i. The new detail's id, its
        // fallback serial number and the receipt's match entry all share idArr[i]; ids at the
        // positions of skipped receipts stay unused.
        long[] idArr = DB.genLongIds(tableName, receipts.length);
        long count = 0;
        for (int i = 0; i < receipts.length; i++) {
            DynamicObject receipt = receipts[i];
            String receiptNo = receipt.getString("receiptno");
            DynamicObjectCollection matchEntries = receipt.getDynamicObjectCollection("matchdetailentry");
            if ("frombank".equals(receipt.getString("datasource"))) {
                failMessages.put(receipt.getString("billno"), downloadMessage);
            } else if (!matchEntries.isEmpty()) {
                //回单已存在匹配的交易明细
                failMessages.put(receipt.getString("billno"), regenMessage);
            } else if (EmptyUtil.isEmpty(receiptNo)) {
                // 电子回单号为空时不允许手工生成交易明细
                failMessages.put(receipt.getString("billno"), matchMessage);
            } else {
                DynamicObject company = receipt.getDynamicObject("company");
                DynamicObject accountbank = receipt.getDynamicObject("accountbank");
                Date date = receipt.getDate("bizdate");
                DynamicObject currency = receipt.getDynamicObject("currency");
                DynamicObject bank = receipt.getDynamicObject("bank");
                Object description = receipt.get("description");
                String bizrefno = receipt.getString("bizrefno");
                BigDecimal debitamount = receipt.getBigDecimal("debitamount");
                BigDecimal creditamount = receipt.getBigDecimal("creditamount");
                String oppunit = receipt.getString("oppunit");
                String oppbanknumber = receipt.getString("oppbanknumber");
                String oppbank = receipt.getString("oppbank");
                String detailid = receipt.getString("detailid");

                DynamicObject tran = BusinessDataServiceHelper.newDynamicObject("bei_transdetail");
                // A fresh check code is written to the receipt, to its match entry and to the new
                // detail, tying the three together.
                String bankcheckflag = GenBankcheckCode.genCode();
                // 登记匹配信息：bei_elecreceipt 电子回单 matchdetailentry 匹配明细分录
                DynamicObjectCollection matchdetailentry = receipt.getDynamicObjectCollection("matchdetailentry");
                DynamicObject entry = matchdetailentry.addNew();
                entry.set("e_transdetailid", idArr[i]);
                entry.set("e_bankcheckflag", bankcheckflag);
                receipt.set("bankcheckflag", bankcheckflag);

                tran.set("id", idArr[i]);
                tran.set("company", (company == null ? null : company.getPkValue()));//*会计主体
                tran.set("accountbank", (accountbank == null ? null : accountbank.getPkValue()));//*银行账号
                tran.set("biztime", date);//*交易时间
                tran.set("bizdate", date);//*交易日期
                tran.set("currency", (currency == null ? null : currency.getPkValue()));//*币别
                tran.set("bank", (bank == null ? null : bank.getPkValue()));//银行网点
                tran.set("bizrefno", bizrefno);
                tran.set("debitamount", debitamount);//银行借方
                tran.set("creditamount", creditamount);//银行贷方
                tran.set("oppunit", oppunit);//对方单位
                tran.set("oppbanknumber", oppbanknumber);//对方银行账号
                tran.set("oppbank", oppbank);//对方开户行
                tran.set("detailid", detailid);//交易明细编号
                tran.set("bankcheckflag",bankcheckflag);
                // 没有明细号时，手工生成一个明细号
                if (detailid == null || detailid.length() == 0 || " ".equals(detailid)) {
                    tran.set("detailid", idArr[i] + "");
                }
                tran.set("uniqueseq", idArr[i]);//交易流水号
                tran.set("description", description);//摘要
                // sortno is the current time in milliseconds times 100000, plus a running counter
                // modulo 100000. Example: time 1000 for the third generated detail (count 2) gives
                // 100000002. count rises only for generated details, and the time is read again on
                // each pass.
                long sortNoBase = DateUtils.getCurrentTime().getTime() * 100000;
                tran.set("sortno", sortNoBase + count++ % 100000);//排序号
                tran.set("ismatchereceipt", "1");
                tran.set("bankcheckflag",bankcheckflag);
                tran.set("datasource", "receiptgen");//数据来源
                // 回单号：电子回单匹配的交易明细，回单号必填
                tran.set("receiptno", receiptNo);
                HandMatchServiceHelper.setMatchReceiptEntry(tran, receipt.getLong("id"), receipt.getString("receiptno"));
                tran.set("modifytime", new Date());//修改时间
                tran.set("createtime", new Date());//创建时间
                tran.set("receredtype", "0");
                tran.set("creator", RequestContext.get().getCurrUserId());
                tran.set("modifier", RequestContext.get().getCurrUserId());
                //同步电子回单的交易类型
                tran.set("biztype", receipt.get("biztype"));
                //同步单据别名信息
                tran.set("synonym", TransDetailHelper.updateSynonym(tran, accountbank, company));
                tran.set("opprelacct", TransDetailHelper.getOppRelAcct(oppbanknumber));//同行标识
                // 交易明细编号规则：用编号规则生成交易明细编号
                String tranbillno =
                        CodeRuleHelper.generateNumber("bei_transdetail", tran, company == null ? null : company.getPkValue().toString(), null);
                tran.set("billno", tranbillno);
                receipt.set("ismatch", "1");
                successReceipt.add(receipt);
                // 明细流水号判断重复
                String newDetailId = tran.getString("detailid");
                transDetailIdList.add(newDetailId);
                // countMap counts each serial number across this batch. Any count above 1 marks
                // every detail carrying that number as a repeat.
                countMap.put(newDetailId, countMap.getOrDefault(newDetailId, 0) + 1);
                tranList.add(tran);
            }
        }
        List<String> repeatList = new ArrayList<>();
        String existErr = "";
        Set<String> detailIdSet = new HashSet<>();
        if (!tranList.isEmpty()) {
            // 重复流水号列表
            for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
                if (entry.getValue() > 1) {
                    repeatList.add(entry.getKey());
                }
            }
            // 校验交易明细中是否存在该流水号
            DynamicObject[] existDetails = BusinessDataServiceHelper.load("bei_transdetail_cas", "detailid", new QFilter("detailid", QCP.in,
                    transDetailIdList).toArray());
            if (existDetails.length > 0) {
                detailIdSet.addAll(Arrays.stream(existDetails).map(e -> e.getString("detailid")).collect(Collectors.toSet()));
                successReceipt.removeIf(e -> detailIdSet.contains(e.getString("detailid")));
                existErr = ResManager.loadKDString("已存在相同明细流水号“%s”交易流水，为保证数据唯一，该条数据生成交易流水失败。", "ReceiptMatchEdit_10", "tmc-bei-formplugin", new Object[]{String.join(",", detailIdSet)});
            }
            // 过滤重复流水、已存在流水的交易明细
            tranList.removeIf(t -> repeatList.contains(t.getString("detailid")) || detailIdSet.contains(t.getString("detailid")));
            // receiptsToSave starts from every loaded receipt. Like tranList just above, it drops
            // any receipt whose serial number repeats or already exists. Example: two receipts
            // sharing serial A lose both details and both receipt saves, not only the second.
            List<DynamicObject> receiptsToSave = Arrays.stream(receipts).collect(Collectors.toList());
            // 过滤重复流水、已存在流水的电子回单
            receiptsToSave.removeIf(receipt -> repeatList.contains(receipt.getString("detailid")) || detailIdSet.contains(receipt.getString("detailid")));

            if (!tranList.isEmpty()) {
                // 保存交易明细
                SaveServiceHelper.save(tranList.get(0).getDataEntityType(), tranList.toArray());
                // 根据交易明细id查询交易明细
                Object[] tranIds = tranList.stream().map(s -> s.getLong("id")).toArray();
                // Details are read back by id after saving, so the balance helper works on the
                // stored entities.
                DynamicObject[] tranDetails = BusinessDataServiceHelper.load(tranIds, EntityMetadataCache.getDataEntityType("bei_transdetail"));
                // 生成明细后自动生成余额
                logger.info("电子回单生成流水：自动生成余额开始");
                SyncAutoBalanceHelper.checkAndAutoBalance(tranDetails, false, null);
                logger.info("电子回单生成流水：自动生成余额结束");
            }
            if (!receiptsToSave.isEmpty()) {
                // Receipts are saved after the details; each generated receipt carries its new
                // match entry, check code and ismatch flag.
                SaveServiceHelper.save(receipts[0].getDataEntityType(), receiptsToSave.toArray(new DynamicObject[0]));
            }
        }
        // Repeated serial numbers leave the success list here, after the existing-number removal
        // above. Only the receipts that remain are removed from the IDS cache.
        successReceipt.removeIf(sr -> repeatList.contains(sr.getString("detailid")));
        removeReceipt(successReceipt.stream().map(sr -> (Long) sr.getPkValue()).collect(Collectors.toList()));
        // Per-bill failures come first as billno:message lines, followed by the existing-serial
        // message. Any text at all gives a tip instead of the success notice.
        StringBuilder message = new StringBuilder();
        for (Map.Entry<String, String> entry : failMessages.entrySet()) {
            message.append(entry.getKey());
            message.append(':');
            message.append(entry.getValue());
            message.append("\n");
        }
        if (StringUtils.isNotEmpty(existErr)) {
            message.append(existErr);
        }
        //刷新
        refresh();
        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("生成交易明细数据成功。", "ReceiptMatchEdit_17", "tmc-bei-formplugin", new Object[]{}));
        }
    }

    /**
     * 根据所选数据ids
     */
    protected List<Long> getSelectedIdList(ListSelectedRowCollection selectedRows) {
        // Returns the primary keys in selection order. An empty selection shows a tip and returns
        // an empty list rather than failing.
        List<Long> idList = new ArrayList<>(selectedRows.size());
        if (selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的回单数据。", "ReceiptMatchEdit_3", "tmc-bei-formplugin", new Object[]{}));
        } else {
            for (ListSelectedRow listSelectedRowValue : selectedRows) {
                idList.add((Long) listSelectedRowValue.getPrimaryKeyValue());
            }
        }
        return idList;
    }

    /**
     * 刷新
     */
    private void refresh() {
        // Clears both lists' selections, re-applies the cached receipt and detail filters with the
        // shared order, and reloads both lists. The include-matched flag is read from the
        // transdetailtab control, using the field name for the current mode.
        boolean isMulti = Boolean.parseBoolean(getPageCache().get(ISMULTI));
        BillList elecBillList = this.getControl(isMulti ? "billlistap_elec_multi" : "billlistap_elec");
        BillList tranBillList = this.getControl(isMulti ? "billlistap_tran_multi" : "billlistap_tran");
        Control transdetailtab = this.getControl("transdetailtab");
        boolean includematched = (boolean) transdetailtab.getModel().getDataEntity().get(isMulti ? "includematched_multi" : "includematched");
        elecBillList.clearSelection();
        tranBillList.clearSelection();
        elecBillList.setFilter(this.getElecFilter());
        elecBillList.setOrderBy(ORDERBY_STR);
        tranBillList.setFilter(this.getTranDetailFilter(includematched));
        tranBillList.setOrderBy(ORDERBY_STR);
        elecBillList.refresh();
        tranBillList.refresh();
    }

    /**
     * 匹配校验及操作
     */
    private void handCheck(List<Long> elecIdList, List<Long> tranIdList, boolean isFile) {
        //将选中的数据id转换成id数组
        Object[] elecIds = elecIdList.toArray(new Object[0]);
        Object[] tranIds = tranIdList.toArray(new Object[0]);
        //获取选中的数据实体
        DynamicObject[] elecObjs = BusinessDataServiceHelper.load(elecIds, MetadataServiceHelper.getDataEntityType("bei_elecreceipt"));
        DynamicObject[] tranObjs = BusinessDataServiceHelper.load(tranIds, MetadataServiceHelper.getDataEntityType("bei_transdetail"));

        // The counts come from the loaded entities, so many-to-many is refused before any
        // comparison.
        if (elecObjs.length > 1 && tranObjs.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不允许同时多张电子回单与多张交易明细进行匹配。", "ReceiptMatchEdit_9", "tmc-bei-formplugin", new Object[]{}));
            return;
        }
        List<Long> elecAccountList = new ArrayList<>(10);
        List<Long> elecCurrencyList = new ArrayList<>(10);
        Arrays.stream(elecObjs).forEach(receipt -> {
            // A missing account or currency is recorded as 0, so a receipt and a detail that both
            // lack it still compare equal.
            elecAccountList.add(receipt.getDynamicObject("accountbank") == null ? 0 : receipt.getDynamicObject("accountbank").getLong("id"));
            elecCurrencyList.add(receipt.getDynamicObject("currency") == null ? 0 : receipt.getDynamicObject("currency").getLong("id"));
        });
        List<Long> tranAccountList = new ArrayList<>(10);
        List<Long> tranCurrencyList = new ArrayList<>(10);
        Arrays.stream(tranObjs).forEach(detail -> {
            tranAccountList.add(detail.getDynamicObject("accountbank") == null ? 0 : detail.getDynamicObject("accountbank").getLong("id"));
            tranCurrencyList.add(detail.getDynamicObject("currency") == null ? 0 : detail.getDynamicObject("currency").getLong("id"));
        });
        List<BigDecimal> elecDebitList = Arrays.stream(elecObjs).map(receipt -> receipt.getBigDecimal("debitamount")).collect(Collectors.toList());
        List<BigDecimal> elecCreditList = Arrays.stream(elecObjs).map(receipt -> receipt.getBigDecimal("creditamount")).collect(Collectors.toList());
        List<BigDecimal> tranDebitList = Arrays.stream(tranObjs).map(detail -> detail.getBigDecimal("debitamount")).collect(Collectors.toList());
        List<BigDecimal> tranCreditList = Arrays.stream(tranObjs).map(detail -> detail.getBigDecimal("creditamount")).collect(Collectors.toList());
        // 匹配条件：账户、币别一致，且借方、贷方合计分别相等或借贷差额相等；文件类回单只校验账户、币别
        boolean accountCompareResult = dataCompare(elecAccountList, tranAccountList);
        boolean currencyCompareResult = dataCompare(elecCurrencyList, tranCurrencyList);
        // Each total is the sum of its side; an empty side sums to zero.
        BigDecimal elecDebitTotal = elecDebitList.stream().reduce(BigDecimal::add).isPresent() ? elecDebitList.stream().reduce(BigDecimal::add).get() : BigDecimal.ZERO;
        BigDecimal elecCreditTotal = elecCreditList.stream().reduce(BigDecimal::add).isPresent() ? elecCreditList.stream().reduce(BigDecimal::add).get() : BigDecimal.ZERO;
        BigDecimal tranDebitTotal = tranDebitList.stream().reduce(BigDecimal::add).isPresent() ? tranDebitList.stream().reduce(BigDecimal::add).get() : BigDecimal.ZERO;
        BigDecimal tranCreditTotal = tranCreditList.stream().reduce(BigDecimal::add).isPresent() ? tranCreditList.stream().reduce(BigDecimal::add).get() : BigDecimal.ZERO;
        MatchRelEnum matchRelEnum = null;
        // The match is accepted when account and currency agree and either the debit and credit
        // totals are equal side by side, or the net debit minus credit is equal, or it is a file
        // match. Example: a receipt with debit 100 against details with debits 60 and 40 passes
        // the first test; against one detail with debit 150 and credit 50 it passes the net test,
        // 100 = 100.
        if ((accountCompareResult && currencyCompareResult
                && elecDebitTotal.compareTo(tranDebitTotal) == 0
                && elecCreditTotal.compareTo(tranCreditTotal) == 0)
                ||
                (accountCompareResult && currencyCompareResult
                        && elecDebitTotal.subtract(elecCreditTotal).compareTo(tranDebitTotal.subtract(tranCreditTotal)) == 0)
                ||
                (isFile && accountCompareResult && currencyCompareResult)
        ) {
            // One-to-one: the receipt takes the detail's direction, counterparty, description,
            // check code and extension data as in autoCheck. File receipts also take the detail's
            // debit and credit, the match type is HANDLE and the detail's flag is a boolean.
            if (tranIdList.size() == 1 && elecIdList.size() == 1) {
                DynamicObject elecObj = elecObjs[0];
                DynamicObject tranObj = tranObjs[0];
                elecObj.set("ismatch", Boolean.TRUE);
                // 币别：一对一匹配时电子回单币别为空，则同步交易明细币别
                elecObj.set("currency", elecObj.getDynamicObject("currency") == null ? tranObj.getDynamicObject("currency") : elecObj.getDynamicObject("currency"));
                HandMatchServiceHelper.setMatchDetailEntry(elecObj, (Long) tranObj.getPkValue(), (String) tranObj.get("bankcheckflag"));
                BigDecimal debitamount = tranObj.getBigDecimal("debitamount");
                BigDecimal creditamount = tranObj.getBigDecimal("creditamount");
                // 文件类回单交易明细的金额填充上
                if (isFile) {
                    elecObj.set("debitamount", debitamount);
                    elecObj.set("creditamount", creditamount);
                }
                // This is the same direction rule as in autoCheck: the first non-zero side, with
                // its sign, sets amount and creditdebitflag.
                if (debitamount.compareTo(BigDecimal.ZERO) > 0) {
                    elecObj.set("amount", debitamount);
                    elecObj.set("creditdebitflag", "1");
                } else if (debitamount.compareTo(BigDecimal.ZERO) < 0) {
                    elecObj.set("amount", debitamount.abs());
                    elecObj.set("creditdebitflag", "2");
                } else if (creditamount.compareTo(BigDecimal.ZERO) < 0) {
                    elecObj.set("amount", creditamount.abs());
                    elecObj.set("creditdebitflag", "1");
                } else {
                    elecObj.set("amount", creditamount);
                    elecObj.set("creditdebitflag", "2");
                }
                // 将交易明细对应字段数据填充到电子回单
                ElecMatchCheckHelper.setFieldValue(tranObj, elecObj);
                elecObj.set("oppunit", EmptyUtil.isEmpty(elecObj.getString("oppunit")) ? tranObj.getString("oppunit") : elecObj.getString("oppunit"));
                elecObj.set("oppbanknumber", EmptyUtil.isEmpty(elecObj.getString("oppbanknumber")) ? tranObj.getString("oppbanknumber") : elecObj.getString("oppbanknumber"));
                elecObj.set("oppbank", EmptyUtil.isEmpty(elecObj.getString("oppbank")) ? tranObj.getString("oppbank") : elecObj.getString("oppbank"));
                // 摘要：优先取电子回单，电子回单摘要为空或为银行回单文件时取交易明细
                elecObj.set("description", (EmptyUtil.isEmpty(elecObj.getString("description")) || BeiHelper.isReceiptFileFromBank(elecObj)) ? tranObj.getString("description") : elecObj.getString("description"));
                elecObj.set("bankcheckflag", tranObj.getString("bankcheckflag"));
                // 将交易明细的扩展数据复制到电子回单
                elecObj.set("extdata", tranObj.getString("extdata"));
                tranObj.set("ismatchereceipt", Boolean.TRUE);
                elecObj.set("matchtype", ReceiptMatchTypeEnum.HANDLE.getValue());
                elecObj.set("matcher", RequestContext.get().getCurrUserId());
                elecObj.set("matchtime", new Date());
                // 将回单号赋值给交易明细
                tranObj.set("receiptno", elecObj.getString("receiptno"));
                HandMatchServiceHelper.setMatchReceiptEntry(tranObj, elecObj.getLong("id"), elecObj.getString("receiptno"));
                matchRelEnum = MatchRelEnum.ONE_TO_ONE;
            } else if (tranIdList.size() > 1) {
                DynamicObject elecObj = elecObjs[0];
                elecObj.set("ismatch", Boolean.TRUE);
                elecObj.set("matchtype", ReceiptMatchTypeEnum.HANDLE.getValue());
                elecObj.set("matcher", RequestContext.get().getCurrUserId());
                elecObj.set("matchtime", new Date());
                StringBuilder extData = new StringBuilder();
                for (DynamicObject detail : tranObjs) {
                    HandMatchServiceHelper.setMatchDetailEntry(elecObj, detail.getLong("id"), detail.getString("bankcheckflag"));
                    HandMatchServiceHelper.setMatchReceiptEntry(detail, elecObj.getLong("id"), elecObj.getString("receiptno"));
                    // 将交易明细对应的银企联核对标识符赋值给回单，多个之间以,隔开
                    List<String> bankCheckFlags = Arrays.stream(tranObjs).map(trans -> trans.getString("bankcheckflag")).collect(Collectors.toList());
                    String bankCheckFlagJoin = String.join(",", bankCheckFlags);
                    if (EmptyUtil.isNoEmpty(bankCheckFlagJoin)) {
                        // 银企联核对标识最多保留255位
                        bankCheckFlagJoin = bankCheckFlagJoin.substring(0, Math.min(255, bankCheckFlagJoin.length()));
                    }
                    elecObj.set("bankcheckflag", bankCheckFlagJoin);
                    // 拼接交易明细的扩展数据
                    extData.append(detail.getString("extdata")).append("\r\n");
                }
                // Each detail's extension data is followed by CRLF, so the combined text ends with
                // a line break.
                elecObj.set("extdata", extData.toString());
                Arrays.stream(tranObjs).forEach(e -> {
                    e.set("ismatchereceipt", Boolean.TRUE);
                    e.set("receiptno", elecObj.getString("receiptno"));
                });
                // 文件类回单：金额取交易明细的借贷差额
                if (isFile) {
                    // A file-type receipt takes the details' net debit minus credit, on the debit
                    // side when positive and otherwise as its absolute value on the credit side.
                    // Example: debits 70 and 50 with credits 0 and 20 give 120 - 20 = 100 on the
                    // debit side, flag "1". Equal totals give 0 on the credit side, flag "2".
                    if (tranDebitTotal.compareTo(tranCreditTotal) > 0) {
                        elecObj.set("amount", tranDebitTotal.subtract(tranCreditTotal));
                        elecObj.set("debitamount", tranDebitTotal.subtract(tranCreditTotal));
                        elecObj.set("creditdebitflag", "1");
                    } else {
                        elecObj.set("amount", tranDebitTotal.subtract(tranCreditTotal).abs());
                        elecObj.set("creditamount", tranDebitTotal.subtract(tranCreditTotal).abs());
                        elecObj.set("creditdebitflag", "2");
                    }
                } else {
                    // An ordinary receipt keeps its own amounts; only amount and creditdebitflag
                    // are derived from them by the usual direction rule.
                    BigDecimal debitamount = elecObj.getBigDecimal("debitamount");
                    BigDecimal creditamount = elecObj.getBigDecimal("creditamount");
                    if (debitamount.compareTo(BigDecimal.ZERO) > 0) {
                        elecObj.set("amount", debitamount);
                        elecObj.set("creditdebitflag", "1");
                    } else if (debitamount.compareTo(BigDecimal.ZERO) < 0) {
                        elecObj.set("amount", debitamount.abs());
                        elecObj.set("creditdebitflag", "2");
                    } else if (creditamount.compareTo(BigDecimal.ZERO) < 0) {
                        elecObj.set("amount", creditamount.abs());
                        elecObj.set("creditdebitflag", "1");
                    } else {
                        elecObj.set("amount", creditamount);
                        elecObj.set("creditdebitflag", "2");
                    }
                }
                matchRelEnum = MatchRelEnum.ONE_TO_MANY;
            } else if (elecIdList.size() > 1) {
                // Many-to-one: each receipt takes the single detail's check code, extension data
                // and match entry, and fills its empty currency and counterparty fields from that
                // detail. Unless it is a file match, it derives amount and direction from its own
                // amounts; for a file match those are left as they are.
                DynamicObject tranObj = tranObjs[0];
                Arrays.stream(elecObjs).forEach(receipt -> {
                    // 币别：电子回单币别为空时同步交易明细币别
                    receipt.set("currency", receipt.getDynamicObject("currency") == null ? tranObj.getDynamicObject("currency") : receipt.getDynamicObject("currency"));
                    receipt.set("ismatch", Boolean.TRUE);
                    receipt.set("matchtype", ReceiptMatchTypeEnum.HANDLE.getValue());
                    receipt.set("matcher", RequestContext.get().getCurrUserId());
                    receipt.set("matchtime", new Date());
                    receipt.set("bankcheckflag", tranObj.getString("bankcheckflag"));
                    // 将交易明细的扩展数据复制到电子回单
                    receipt.set("extdata", tranObj.getString("extdata"));
                    HandMatchServiceHelper.setMatchDetailEntry(receipt, (Long) tranObj.getPkValue(), tranObj.getString("bankcheckflag"));
                    if (!isFile) {
                        BigDecimal debitamount = receipt.getBigDecimal("debitamount");
                        BigDecimal creditamount = receipt.getBigDecimal("creditamount");
                        if (debitamount.compareTo(BigDecimal.ZERO) > 0) {
                            receipt.set("amount", debitamount);
                            receipt.set("creditdebitflag", "1");
                        } else if (debitamount.compareTo(BigDecimal.ZERO) < 0) {
                            receipt.set("amount", debitamount.abs());
                            receipt.set("creditdebitflag", "2");
                        } else if (creditamount.compareTo(BigDecimal.ZERO) < 0) {
                            receipt.set("amount", creditamount.abs());
                            receipt.set("creditdebitflag", "1");
                        } else {
                            receipt.set("amount", creditamount);
                            receipt.set("creditdebitflag", "2");
                        }
                    }
                    receipt.set("oppunit", EmptyUtil.isEmpty(receipt.getString("oppunit")) ? tranObj.getString("oppunit") : receipt.getString("oppunit"));
                    receipt.set("oppbanknumber", EmptyUtil.isEmpty(receipt.getString("oppbanknumber")) ? tranObj.getString("oppbanknumber") : receipt.getString("oppbanknumber"));
                    receipt.set("oppbank", EmptyUtil.isEmpty(receipt.getString("oppbank")) ? tranObj.getString("oppbank") : receipt.getString("oppbank"));
                    receipt.set("description", (EmptyUtil.isEmpty(receipt.getString("description")) || BeiHelper.isReceiptFileFromBank(receipt)) ? tranObj.getString("description") : receipt.getString("description"));
                });
                tranObj.set("ismatchereceipt", Boolean.TRUE);
                // 交易明细的回单号：匹配1笔交易明细的多个回单时，所有回单号均填充到交易明细
                List<String> receiptNos = Arrays.stream(elecObjs).map(receipt -> receipt.getString("receiptno")).collect(Collectors.toList());
                String receiptNoJoin = String.join(";", receiptNos);
                if (EmptyUtil.isNoEmpty(receiptNoJoin)) {
                    // 回单号最多保留255位
                    receiptNoJoin = receiptNoJoin.substring(0, Math.min(255, receiptNoJoin.length()));
                }
                tranObj.set("receiptno", receiptNoJoin);
                for (DynamicObject elecObj : elecObjs) {
                    HandMatchServiceHelper.setMatchReceiptEntry(tranObj, elecObj.getLong("id"), elecObj.getString("receiptno"));
                }
                matchRelEnum = MatchRelEnum.MANY_TO_ONE;
            }
            // Pay bills linked to each detail are collected before saving and updated only after
            // the success notice.
            Set<Long> matchRelatedBizBillSet = new HashSet<>(elecObjs.length);
            ElecMatchDetailService elecMatchDetailService = new ElecMatchDetailService();
            for (DynamicObject tranObj : tranObjs) {
                // 查询交易明细关联的付款单
                Set<Long> billIds = elecMatchDetailService.checkBizBillGetReceipt("cas_paybill", "bei_transdetail", tranObj.getLong("id"), tranObj.getString("bankcheckflag"));
                if (!billIds.isEmpty()) {
                    matchRelatedBizBillSet.addAll(billIds);
                }
            }
            // Extension plugins run before the two saves, so their changes are stored together
            // with the match.
            if (!tranIdList.isEmpty() && !elecIdList.isEmpty()) {
                // 支持子项目插件扩展回单匹配交易明细后的业务操作，如将交易明细交易类型、交易对手数据填充到回单中
                afterMatchFieldValueCover(matchRelEnum, Arrays.asList(elecObjs), Arrays.asList(tranObjs));
                SaveServiceHelper.save(elecObjs);
                SaveServiceHelper.save(tranObjs);
                // Matched receipt and detail ids leave the IDS and DETAILIDS caches before
                // refresh() rebuilds the list filters from them.
                removeReceiptAndTran(elecIdList, tranIdList);
                // 更新列表，清空选中行
                refresh();
                this.getView().showSuccessNotification(ResManager.loadKDString("匹配成功。", "ReceiptMatchEdit_13", "tmc-bei-formplugin", new Object[]{}));
                if (!matchRelatedBizBillSet.isEmpty()) {
                    // 处理匹配关联的付款单
                    ElecMatchCheckHelper.setBizBillGetReceipt("cas_paybill", matchRelatedBizBillSet, false);
                }
            }
        } else {
            // A file match checks only account and currency, so its error text names only those
            // two fields.
            if (isFile) {
                this.getView().showErrorNotification(ResManager.loadKDString("所选电子回单与银行交易明细的银行账户或者币种字段不一致，不能手工匹配。", "ReceiptMatchEdit_20", "tmc-bei-formplugin", new Object[]{}));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("手工匹配失败，原因如下：" +
                        "1. 所选电子回单与银行交易明细的“账户”、“币种”、“汇总收款金额（多笔）”、“汇总付款金额（多笔）”等字段中存在一个或多个的值不一致；" +
                        " 2. 所选电子回单与银行交易明细的“账户”、“币种”、“（汇总付款金额（多笔）－汇总收款金额（多笔）”等字段中存在一个或多个的值不一致；", "ReceiptMatchEdit_1", "tmc-bei-formplugin", new Object[]{}));
            }
        }
    }

    /**
     * 进行匹配操作后，需要在已操作数据列表中去掉已匹配上的电子回单
     */
    private void removeReceipt(List<Long> elecIdList) {
        // Rewrites the IDS cache without the given receipt ids. The ids pass through a HashSet, so
        // the stored order may change and duplicates collapse. An empty argument leaves the cache
        // untouched.
        if (!elecIdList.isEmpty()) {
            String ids = this.getPageCache().get(IDS);
            List elecIds = JSON.parseObject(ids, List.class);
            Set<Long> allElec = new HashSet<>(elecIds);
            Set<Long> removeIds = new HashSet<>(elecIdList);
            allElec.removeAll(removeIds);
            List<Long> resultList = new ArrayList<>(allElec.size());
            resultList.addAll(allElec);
            String elecIdsJson = JSON.toJSONString(resultList);
            this.getPageCache().put(IDS, elecIdsJson);
        }
    }

    /**
     * 两组值两两比较，全部相等时返回true
     */
    private boolean dataCompare(List<Long> elecDatas, List<Long> tranDatas) {
        // Every receipt value is compared with every detail value, so the result is true only when
        // all values on both sides are the same, or when either list is empty. Example: [5, 5]
        // against [5] gives true; [5, 6] against [5] gives false at the pair 6 and 5.
        for (Long elecData : elecDatas) {
            for (Long tranData : tranDatas) {
                if (elecData.compareTo(tranData) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 进行匹配操作后，需要在已操作数据列表中去掉已匹配上的电子回单和交易流水
     */
    private void removeReceiptAndTran(List<Long> elecIdList, List<Long> tranIdList) {
        // Removes matched receipt ids one by one from the IDS list and matched detail ids from the
        // DETAILIDS set. When the cached detail set is missing or empty, DETAILIDS is set to null
        // instead.
        if (elecIdList != null && !elecIdList.isEmpty()) {
            String ids = this.getPageCache().get(IDS);
            List elecIds = JSON.parseObject(ids, List.class);
            elecIdList.forEach(elecIds::remove);
            String elecIdsJson = JSON.toJSONString(elecIds);
            this.getPageCache().put(IDS, elecIdsJson);
        }
        if (tranIdList != null) {
            String detailids = this.getPageCache().get(DETAILIDS);
            Set detailidSet = JSON.parseObject(detailids, Set.class);
            if (EmptyUtil.isNoEmpty(detailidSet)) {
                tranIdList.forEach(detailidSet::remove);
                String detailidJson = JSON.toJSONString(detailidSet);
                this.getPageCache().put(DETAILIDS, detailidJson);
            } else {
                this.getPageCache().put(DETAILIDS, null);
            }
        }
    }

    /**
     * Builds id in (cached receipt ids). The receipt lists and the all-receipt detail computations
     * start from this filter, so removing an id from IDS hides that receipt at the next filter
     * update.
     */
    private QFilter getElecFilter() {
        String ids = this.getPageCache().get(IDS);
        List idList = JSON.parseObject(ids, List.class);
        return new QFilter("id", QCP.in, idList);
    }

    /**
     * Narrows the cached receipt ids to the account and currency of the first ticked receipt in
     * the multi list. It reads the first selected row directly, so the caller must ensure a row is
     * ticked.
     */
    private QFilter getElecMultiFilter() {
        BillList elecBillList = this.getControl("billlistap_elec_multi");
        ListSelectedRowCollection elecSelect = elecBillList.getSelectedRows();
        Object receiptPk = elecSelect.get(0).getPrimaryKeyValue();
        DynamicObject receipt = QueryServiceHelper.queryOne("bei_elecreceipt", "id, accountbank, currency",
                new QFilter[]{new QFilter("id", QCP.in, receiptPk)});
        QFilter filter = this.getElecFilter();
        filter.and("accountbank", QCP.equals, receipt.getLong("accountbank"));
        filter.and("currency", QCP.equals, receipt.getLong("currency"));
        return filter;
    }

    /**
     * Turns the DETAILIDS cache back into id in (ids), and adds ismatchereceipt = "0" unless
     * matched details are to be included.
     */
    private QFilter getTranDetailFilter(boolean includematched) {
        String detailids = this.getPageCache().get(DETAILIDS);
        Set detailidSet = JSON.parseObject(detailids, Set.class);
        // 未勾选“已匹配回单交易明细”时，仅展示未匹配的交易明细
        return includematched ? new QFilter("id", QCP.in, detailidSet) : new QFilter("id", QCP.in, detailidSet).and(new QFilter("ismatchereceipt", QCP.equals, "0"));
    }

    /**
     * Builds the detail filter for the receipts matched by receiptFilter and caches what
     * propertyChanged needs to rebuild it. Receipts are grouped by account; each group gives
     * accountbank = X, optionally bizdate in the group's dates, and optionally amount conditions,
     * and the groups are ORed. Example with exact money on: account 7 with one receipt of debit
     * 100 gives account 7 and (debit = 100 or credit = -100). With no receipts, the result matches
     * no id and the caches keep their earlier values.
     */
    private QFilter getDetailListFilter(QFilter receiptFilter) {
        boolean isMulti = Boolean.parseBoolean(getPageCache().get(ISMULTI));
        DynamicObjectCollection selectedElecReceipt = QueryServiceHelper.query("bei_elecreceipt", "id,debitamount,creditamount,bizdate,accountbank.id",
                new QFilter[]{receiptFilter});
        logger.info("selectedElecReceipt.size() : " + selectedElecReceipt.size() + " pkValues : " + selectedElecReceipt.stream().map(DynamicObject::getPkValue).collect(Collectors.toSet()));
        Control transdetailtab = this.getControl(isMulti ? "transdetailtab_multi" : "transdetailtab");
        boolean moneyexactmatch = (boolean) transdetailtab.getModel().getDataEntity().get(isMulti ? "moneyexactmatch_multi" : "moneyexactmatch");
        boolean bizdateexactmatch = (boolean) transdetailtab.getModel().getDataEntity().get(isMulti ? "bizdateexactmatch_multi" : "bizdateexactmatch");
        boolean includematched = (boolean) transdetailtab.getModel().getDataEntity().get(isMulti ? "includematched_multi" : "includematched");
        boolean includelessbizmoney = (boolean) transdetailtab.getModel().getDataEntity().get(isMulti ? "includelessbizmoney_multi" : "includelessbizmoney");
        QFilter transDetailQfilter = null;
        if (EmptyUtil.isNoEmpty(selectedElecReceipt)) {
            // 回单账户集合进行过滤
            Set<Object> accountSet = selectedElecReceipt.stream().map(receipt -> receipt.get("accountbank.id")).collect(Collectors.toSet());
            // The account set is cached as JSON; propertyChanged uses it to know which per-account
            // entries to read back.
            this.getPageCache().put("cacheBankId", JSON.toJSONString(accountSet));
            Map<Long, List<DynamicObject>> accountGroup = selectedElecReceipt.stream().collect(Collectors.groupingBy(receipt -> (Long) receipt.get("accountbank.id")));
            Map<Long, Set<String>> bizDateMap = new HashMap<>(selectedElecReceipt.size());
            Map<Long, List<BigDecimal>> debitAmountMap = new HashMap<>(selectedElecReceipt.size());
            Map<Long, List<BigDecimal>> creditAmountMap = new HashMap<>(selectedElecReceipt.size());
            for (Map.Entry<Long, List<DynamicObject>> receiptEntry : accountGroup.entrySet()) {
                Long accountId = receiptEntry.getKey();
                QFilter subFilter = new QFilter("accountbank", QCP.equals, receiptEntry.getKey());
                List<DynamicObject> receipts = receiptEntry.getValue();
                // 回单日期集合进行过滤
                Set<String> bizDateSet = receipts.stream().map(receipt -> DateUtils.formatString((Date) receipt.get("bizdate"), "yyyy-MM-dd")).collect(Collectors.toSet());
                bizDateMap.put(accountId, bizDateSet);
                List<BigDecimal> debitAmountList = receipts.stream().map(receipt -> receipt.getBigDecimal("debitamount")).collect(Collectors.toList());
                debitAmountMap.put(accountId, debitAmountList);
                List<BigDecimal> creditAmountList = receipts.stream().map(receipt -> receipt.getBigDecimal("creditamount")).collect(Collectors.toList());
                creditAmountMap.put(accountId, creditAmountList);
                BigDecimal sumDebitAmt = BigDecimal.ZERO;
                BigDecimal sumCreditAmt = BigDecimal.ZERO;
                // Sums are built only for groups with more than one receipt, the only case in
                // which the summed condition is added below.
                if (receipts.size() > 1) {
                    sumDebitAmt = debitAmountList.stream().reduce(BigDecimal::add).isPresent() ? debitAmountList.stream().reduce(BigDecimal::add).get() : sumDebitAmt;
                    sumCreditAmt = creditAmountList.stream().reduce(BigDecimal::add).isPresent() ? creditAmountList.stream().reduce(BigDecimal::add).get() : sumCreditAmt;
                }
                if (bizdateexactmatch) {
                    subFilter.and(new QFilter("bizdate", QCP.in, bizDateSet.stream().map(date -> DateUtils.stringToDate(date, "yyyy-MM-dd")).collect(Collectors.toSet())));
                }
                if (moneyexactmatch || includelessbizmoney) {
                    QFilter moneyFilter = null;
                    QFilter lessFilter = null;
                    // Conditions of individual receipts are ORed, so a detail that fits any one
                    // receipt of the group passes.
                    for (DynamicObject receipt : receipts) {
                        // 根据回单信息直接组织交易明细的借贷金额，需要兼容负数
                        BigDecimal debitamount = receipt.getBigDecimal("debitamount");
                        BigDecimal creditamount = receipt.getBigDecimal("creditamount");
                        if (moneyexactmatch) {
                            // 金额精确匹配
                            moneyFilter = getMoneyFilter(debitamount, creditamount, moneyFilter, false);
                        }
                        if (includelessbizmoney) {
                            // 包含金额小于回单金额的数据
                            lessFilter = this.getLessFilter(debitamount, creditamount, lessFilter);
                        }
                    }
                    if (moneyFilter == null) {
                        if (lessFilter != null) {
                            subFilter.and(lessFilter);
                        }
                    } else {
                        // 1对1时汇总的金额和动态的金额值相同
                        if (receipts.size() > 1) {
                            // 根据回单汇总的金额和交易明细的金额组过滤条件符合即可
                            moneyFilter = getMoneyFilter(sumDebitAmt, sumCreditAmt, moneyFilter, true);
                        }
                        // With both options on, the exact and less conditions are ORed, and the
                        // pair is ANDed to the account condition.
                        if (lessFilter != null) {
                            lessFilter.or(moneyFilter);
                            subFilter.and(lessFilter);
                        } else {
                            subFilter.and(moneyFilter);
                        }
                    }
                }
                transDetailQfilter = transDetailQfilter == null ? subFilter : transDetailQfilter.or(subFilter);
            }
            if (transDetailQfilter == null) {
                transDetailQfilter = new QFilter("receiptno", QCP.is_notnull, null);
            }
            if (!includematched) {
                QFilter matchedFilter = new QFilter("ismatchereceipt", "=", "0");
                transDetailQfilter.and(matchedFilter);
            }
            // Dates and amount lists are cached per account id as JSON; propertyChanged reads them
            // back under the same keys.
            this.getPageCache().put("cacheBizDate", JSON.toJSONString(bizDateMap));
            this.getPageCache().put("cacheDebitamount", JSON.toJSONString(debitAmountMap));
            this.getPageCache().put("cacheCreditamount", JSON.toJSONString(creditAmountMap));
        }
        // 没有电子回单时不取任何交易明细
        return transDetailQfilter == null ? new QFilter("id", QCP.in, Collections.emptySet()) : transDetailQfilter;
    }

    /**
     * Stores the ids of the given details as a JSON set under DETAILIDS, or null for an empty
     * collection. The next setFilter, refresh or explicit setFilter call turns this into the
     * detail list filter.
     */
    private void setTranDetailFilter(DynamicObjectCollection detailObjs) {
        if (detailObjs.isEmpty()) {
            this.getPageCache().put(DETAILIDS, null);
        } else {
            Set<Long> detailIds = new HashSet<>(10);
            for (DynamicObject detail : detailObjs) {
                detailIds.add((Long) detail.get("id"));
            }
            String detailsJson = JSON.toJSONString(detailIds);
            this.getPageCache().put(DETAILIDS, detailsJson);
        }
    }

    // 获取所选行的主键
    private List<Long> getBillIdFromRow(ListSelectedRowCollection rows) {
        return rows.stream().map(e -> ((Long) e.getPrimaryKeyValue())).collect(Collectors.toList());
    }

    /**
     * ORs one exact-amount condition into moneyFilter and returns it. For a single receipt (isSum
     * false), a detail recorded on the other side with the opposite sign also matches: debit -50
     * gives credit = 50 or debit = -50, and debit 80 gives debit = 80 or credit = -80. For totals
     * (isSum true) with both sides non-zero, the net is used: debit 120 and credit 20 give debit =
     * 100 or credit = -100. With isSum true, moneyFilter is already non-null at every call.
     */
    private QFilter getMoneyFilter(BigDecimal debitAmt, BigDecimal creditAmt, QFilter moneyFilter, boolean isSum) {
        QFilter subMoneyFilter = null;
        if (isSum) {
            // 根据回单汇总的金额和交易明细的金额组过滤条件符合即可
            if (debitAmt.compareTo(BigDecimal.ZERO) == 0) {
                subMoneyFilter = new QFilter("creditamount", QCP.equals, creditAmt)
                        .or("debitamount", QCP.equals, BigDecimal.ZERO.subtract(creditAmt));
            } else if (creditAmt.compareTo(BigDecimal.ZERO) == 0) {
                subMoneyFilter = new QFilter("debitamount", QCP.equals, debitAmt)
                        .or("creditamount", QCP.equals, BigDecimal.ZERO.subtract(debitAmt));
            } else {
                BigDecimal payAmt = debitAmt.subtract(creditAmt);
                // 借贷差额为0时不追加过滤条件
                if (payAmt.compareTo(BigDecimal.ZERO) != 0) {
                    subMoneyFilter = new QFilter("debitamount", QCP.equals, payAmt).or(new QFilter("creditamount", QCP.equals, BigDecimal.ZERO.subtract(payAmt)));
                }
            }
            return moneyFilter.or(subMoneyFilter);
        } else {
            // 按单张回单的借贷金额匹配，兼容负数
            if (debitAmt.signum() == -1) {
                // 借方为负数时按其绝对值匹配贷方
                BigDecimal bizmoney = debitAmt.abs();
                subMoneyFilter = new QFilter("creditamount", QCP.equals, bizmoney)
                        .or(new QFilter("debitamount", QCP.equals, debitAmt));
            } else if (creditAmt.signum() == -1) {
                // 同上
                BigDecimal bizmoney = creditAmt.abs();
                subMoneyFilter = new QFilter("debitamount", QCP.equals, bizmoney).or(new QFilter("creditamount", QCP.equals, creditAmt));
            } else if (debitAmt.signum() == 1) {
                BigDecimal bizmoney = debitAmt;
                subMoneyFilter = new QFilter("debitamount", QCP.equals, bizmoney).or(new QFilter("creditamount", QCP.equals, debitAmt.negate()));
            } else {
                // 借方为零
                BigDecimal bizmoney = creditAmt;
                subMoneyFilter = new QFilter("creditamount", QCP.equals, bizmoney).or(new QFilter("debitamount", QCP.equals, creditAmt.negate()));
            }
            moneyFilter = moneyFilter == null ? subMoneyFilter : moneyFilter.or(subMoneyFilter);
            return moneyFilter;
        }
    }

    /**
     * ORs into lessFilter a condition for details whose amount is non-zero and smaller in size
     * than the receipt's, on either side with the matching sign. Example: debit 100 gives 0 <
     * debit < 100 or -100 < credit < 0; credit -40 gives 0 < debit < 40 or -40 < credit < 0. A
     * receipt with both amounts at zero adds nothing, and lessFilter is returned as it came.
     */
    private QFilter getLessFilter(BigDecimal debitAmt, BigDecimal creditAmt, QFilter lessFilter) {
        // 包含金额小于回单金额的数据
        if (!(debitAmt.compareTo(BigDecimal.ZERO) == 0 && creditAmt.compareTo(BigDecimal.ZERO) == 0)) {
            QFilter subLessFilter;
            if (debitAmt.signum() == -1) {
                // 借方为负数时按其绝对值比较
                BigDecimal bizmoney = debitAmt.abs();
                subLessFilter = new QFilter("creditamount", QCP.less_than, bizmoney).and(new QFilter("creditamount", QCP.large_than, BigDecimal.ZERO));
                subLessFilter.or(new QFilter("debitamount", QCP.less_than, BigDecimal.ZERO).and(new QFilter("debitamount", QCP.large_than, debitAmt)));
            } else if (creditAmt.signum() == -1) {
                BigDecimal bizmoney = creditAmt.abs();
                subLessFilter = new QFilter("debitamount", QCP.less_than, bizmoney).and(new QFilter("debitamount", QCP.large_than, BigDecimal.ZERO));
                subLessFilter.or(new QFilter("creditamount", QCP.less_than, BigDecimal.ZERO).and(new QFilter("creditamount", QCP.large_than, creditAmt)));
            } else if (debitAmt.signum() == 1) {
                BigDecimal bizmoney = debitAmt;
                subLessFilter = new QFilter("debitamount", QCP.less_than, bizmoney).and(new QFilter("debitamount", QCP.large_than, BigDecimal.ZERO));
                subLessFilter.or(new QFilter("creditamount", QCP.less_than, BigDecimal.ZERO).and(new QFilter("creditamount", QCP.large_than, debitAmt.negate())));
            } else {
                BigDecimal bizmoney = creditAmt;
                subLessFilter = new QFilter("creditamount", QCP.less_than, bizmoney).and(new QFilter("creditamount", QCP.large_than, BigDecimal.ZERO));
                subLessFilter.or(new QFilter("debitamount", QCP.less_than, BigDecimal.ZERO).and(new QFilter("debitamount", QCP.large_than, creditAmt.negate())));
            }
            lessFilter = lessFilter == null ? subLessFilter : lessFilter.or(subLessFilter);
            return lessFilter;
        }
        return lessFilter;
    }

    /**
     * 获取所选回单中借贷金额均为零的文件类回单
     */
    private List<Long> checkHandMatchElecFile(List<Long> elecIds) {
        // A receipt counts as file-type when fileflag is set and both debit and credit are exactly
        // zero; a flagged receipt that carries any amount is treated as ordinary. Ids that are no
        // longer found are simply absent from the result.
        List<Long> elecFileIds = new ArrayList<>(10);
        DynamicObjectCollection receipts = QueryServiceHelper.query("bei_elecreceipt", "id, fileflag, debitamount, creditamount", new QFilter[]{new QFilter("id", QCP.in, elecIds)});
        elecFileIds.addAll(receipts.stream().filter(receipt -> receipt.getBoolean("fileflag") && receipt.getBigDecimal("debitamount").compareTo(BigDecimal.ZERO) == 0 && receipt.getBigDecimal("creditamount").compareTo(BigDecimal.ZERO) == 0)
                .map(receipt -> receipt.getLong("id")).collect(Collectors.toList()));
        return elecFileIds;
    }

    /**
     * 文件类回单的手工匹配
     */
    private void showHandMatchFileView(List<Long> elecFileIds, List<Long> transIds) {
        // Opens bei_receiptmatch_file as a modal with both id lists; isShowList is true when more
        // than one detail was chosen. closedCallBack handles its return under the action id
        // handMatchFileCallBack.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bei_receiptmatch_file");
        formShowParameter.getCustomParams().put("elecFileIds", elecFileIds);
        formShowParameter.getCustomParams().put("transIds", transIds);
        formShowParameter.getCustomParams().put("isShowList", transIds.size() > 1);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "handMatchFileCallBack"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 联查回单后查看回单
     */
    private void openForm(String pdfUrl) {
        // Without a main view, the address is opened directly. Otherwise a 1350 by 810
        // print-preview form is shown on the parent view with the address as its src parameter,
        // and sendFormAction is then called for that parent view.
        IFormView mainView = this.getView().getMainView();
        if (mainView == null) {
            this.getView().openUrl(pdfUrl);
        } else {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bos_printpreview");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("1350");
            styleCss.setHeight("810");
            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
            formShowParameter.setCustomParam("src", pdfUrl);
            formShowParameter.setCaption(ResManager.loadKDString("联查回单", "ReceiptMatchEdit_7", "tmc-bei-formplugin", new Object[]{}));
            this.getView().getParentView().showForm(formShowParameter);
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * 待操作数据是否已被删除
     */
    private void checkBillExist() {
        // Throws a business exception when all ticked receipts, or all ticked details, of the
        // active tab are gone from the database; this aborts the current click or operation. It
        // does nothing unless both sides have a selection, and a partial deletion, where some
        // ticked rows still exist, passes.
        boolean isMulti = Boolean.parseBoolean(getPageCache().get(ISMULTI));
        BillList elecBillList = this.getControl(isMulti ? "billlistap_elec_multi" : "billlistap_elec");
        BillList tranBillList = this.getControl(isMulti ? "billlistap_tran_multi" : "billlistap_tran");
        ListSelectedRowCollection elecSelect = elecBillList.getSelectedRows();
        ListSelectedRowCollection tranSelect = tranBillList.getSelectedRows();
        if (elecSelect.isEmpty() || tranSelect.isEmpty()) {
            return;
        }
        DynamicObjectCollection receipts = QueryServiceHelper.query("bei_elecreceipt", "id", new QFilter[]{new QFilter("id", QCP.in, elecSelect.getPrimaryKeyValues())});
        DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail", "id", new QFilter[]{new QFilter("id", QCP.in, tranSelect.getPrimaryKeyValues())});
        if (receipts == null || receipts.isEmpty() || details == null || details.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("所选电子回单或交易明细数据已被删除，请检查。", "ReceiptMatchEdit_21", "tmc-bei-formplugin", new Object[0]));
        }
    }

    /**
     * 支持子项目插件扩展回单匹配交易明细后的业务操作，如将交易明细交易类型、交易对手数据填充到回单中
     *
     * @param matchRelEnum 回单与交易明细匹配关系(一对一、一对多、多对一)
     * @param receipts     批量回单对象
     * @param details      批量交易明细对象
     */
    private void afterMatchFieldValueCover(MatchRelEnum matchRelEnum, List<DynamicObject> receipts, List<DynamicObject> details) {
        // Calls IReceiptMatchTransDetail extensions through PluginProxy with the match kind's
        // value and both entity lists. The callers invoke this before saving, so changes the
        // extensions make are stored with the match; the object returned from the lambda is
        // discarded.
        PluginProxy<IReceiptMatchTransDetail> pluginProxy = PluginProxy.create(IReceiptMatchTransDetail.class,
                "kd.sdk.tmc.bei.extpoint.receipt.IReceiptMatchTransDetail");
        pluginProxy.callReplace(plugin -> {
            plugin.afterMatchFieldValueCover(matchRelEnum.getValue(), receipts, details);
            return new Object();
        });
    }
}
