/*
 * Lets a user check, one bank account at a time, that stored daily bank balances agree with the
 * transaction details behind them. Account selections arrive as JSON in the "selectedInfos" show
 * parameter and are loaded into a hidden bank-info entry. Each row of that entry is a card whose
 * organisation, account, bank, currency, balances and date range are copied into header fields.
 * From those header fields initEntity queries bei_bankbalance and bei_transdetail, joins them per
 * day and fills the check entry with a result for each day, while setDifferBalance rechecks the
 * whole range against an end balance the user types in. The current card index and card count live
 * in the page cache, and the header fields must be written before any query runs.
 */
package kd.tmc.bei.formplugin.detail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.common.enums.DetailCorrectTypeEnum;
import kd.tmc.bei.common.property.BankOnLineUpdateInfo;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.common.helper.TmcAttachmentHelper;

/**
 * 期末校验数据修正
 * */
public class CheckDetailModifyDataPlugin extends AbstractFormPlugin implements ClickListener{
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
        // Card navigation buttons; click sends these four keys to switchCard.
        this.addClickListeners(new String[] { "btn_first" });// 第一张卡片
        this.addClickListeners(new String[] { "btn_last" });// 上一张卡片
        this.addClickListeners(new String[] { "btn_next" }); // 下一张卡片
        this.addClickListeners(new String[] { "btn_end" }); // 最后一张卡片
        this.addClickListeners(new String[] { "btn_onlinecheck" }); // 期末校验
        super.registerListener(e);
        // A link click in the operation column of a check row opens the online query form for that
        // row's balance id alone.
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(evt->{
			if(StringUtils.equals("operationcolumn", evt.getFieldName())) {
				int rowIndex = evt.getRowIndex();
				Long id = (Long) this.getModel().getValue("id", rowIndex);
				List<Long> idList = new ArrayList<>();
				idList.add(id);
				this.showOnLineQueryFrm(idList);
			}
		});
	}
	
	@Override
	public void initialize() {
		super.initialize();
		// Toolbar items are handled in itemClick.
		this.addItemClickListeners(new String[] { "toolbarap" });
	}
	
	@Override
    public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The entry must be loaded first, because setBankInfoCard reads card values from its rows
		// and does nothing when it is empty.
		this.loadBankInfoToEntry();// 加载银行信息分录
		this.setBankInfoCard(0);// 默认显示第一张卡片
    }
	
	
    /**
     * 确定切换的信息
     * */
    private void setBankInfoCard(int index) {
    	// Copies the values of the card at the given index into the header and reloads the check
    	// entry for them. The hidden org, account, bank and currency fields are set first because
    	// getCurrentBalance and initEntity read them back from the model. The date range is set
    	// before initEntity for the same reason.
    	IDataModel model = this.getModel();
    	int rowCount = model.getEntryRowCount("bankinfoentryentity");
	    if(rowCount < 1) {
	    	return;
	    }
	    // With a single card the navigation buttons are hidden, but the count and index are still
	    // cached for switchCard.
	    if(rowCount < 2) {
	    	this.getView().setVisible(false, "btngroupflex");// 隐藏按钮
	    }
	    // The page cache holds strings, so both numbers are stored as text and parsed back in
	    // switchCard.
	    this.getPageCache().put("cardTotal", rowCount + "");// 卡片缓存总数
		this.getPageCache().put("cardNum", index + "");// 卡片缓存当前序号
		// 隐藏字段赋值
		model.setValue("org", ((DynamicObject)model.getValue("org2", index)).getPkValue());
		DynamicObject accountBank = (DynamicObject)model.getValue("accountbank2", index);
		model.setValue("cardaccountbank", accountBank.getPkValue());
		// The bank comes from the account's own bank reference, not from the card's bank2 column,
		// which is used here only for the logo.
		model.setValue("bank", accountBank.getDynamicObject("bank").getPkValue());
		model.setValue("imageap", TmcAttachmentHelper.getRealPath(((DynamicObject)model.getValue("bank2", index)).getString("logo")));
		model.setValue("cardcurrency", model.getValue("currency2", index));
		// 显示字段赋值
		model.setValue("currentbalance", this.getCurrentBalance());
	    model.setValue("lstbalance", model.getValue("lstbalance2", index));
	    model.setValue("amount", model.getValue("amount2", index));
	    DateRangeEdit dateEdit = this.getControl("dateranges");
	    model.setValue(dateEdit.getStartDateFieldKey(), model.getValue("startdate", index));
	    model.setValue(dateEdit.getEndDateFieldKey(), model.getValue("enddate", index));
		this.initEntity();
    }
    
    private BigDecimal getCurrentBalance() {
    	// Returns the latest stored balance amount for the header's bank, organisation, account
    	// and currency. It returns zero when no currency is set or when no balance row matches.
    	BigDecimal amount = BigDecimal.ZERO;
    	IDataModel model = this.getModel();
    	// 增加当前余额显示
		DynamicObject org = (DynamicObject)model.getValue("org");
		Long orgId = (Long)org.getPkValue();
		DynamicObject accountbank = (DynamicObject)model.getValue("cardaccountbank");
		Long accountbankId = (Long)accountbank.getPkValue();
		DynamicObject bank = (DynamicObject)model.getValue("bank");
		Long bankId = (Long)bank.getPkValue();
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("accountbank.bank.id", "=", bankId));
		filters.add(new QFilter("company.id", "=", orgId));
		filters.add(new QFilter("accountbank.id", "=", accountbankId));
		if(null != model.getValue("cardcurrency")) {
			DynamicObject currency = (DynamicObject)model.getValue("cardcurrency");
			Long currencyId = (Long)currency.getPkValue();
			filters.add(new QFilter("currency.id", "=", currencyId));
			String balanceSelectField = "amount";
			// Rows are sorted by bizdate descending, so the first row read is the most recent day
			// and the loop stops after it.
			try (DataSet bankbalanceDataSet = QueryServiceHelper.queryDataSet("getCurrentBalance()", "bei_bankbalance", 
					balanceSelectField, filters.toArray(new QFilter[0]), "bizdate desc")){
				for (Iterator<Row> it = bankbalanceDataSet.iterator(); it.hasNext();) {
					Row row = it.next();
					amount = row.getBigDecimal("amount");
					break;
				}
			}
		}
    	return amount;
    }

	// 加载银行信息分录
    @SuppressWarnings("unchecked")
    private void loadBankInfoToEntry() {
    	// Fills the hidden bank-info entry from the JSON list in the "selectedInfos" show
    	// parameter, one row per selected account. An empty list leaves the entry as it is.
    	IPageCache pageCache = this.getPageCache();
    	FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String bankInfoStr = (String)formShowParameter.getCustomParam("selectedInfos");
		List<BankOnLineUpdateInfo> selectedInfoList = SerializationUtils.fromJsonStringToList(bankInfoStr, BankOnLineUpdateInfo.class);
		if(selectedInfoList.size() < 1) {
			return;
		}
		// The raw JSON goes into the page cache only the first time, so later loads do not
		// overwrite it.
		if(null == pageCache.get("selectedInfos")) {
    		getPageCache().put("selectedInfos", bankInfoStr);
    	}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// Existing rows are cleared so that repeated loads do not append duplicates, and the new
		// rows are then created in one batch inside beginInit and endInit.
		model.deleteEntryData("bankinfoentryentity");
		model.beginInit();
		// Columns are positional, so each addRow array below must list its values in exactly this
		// field order.
		TableValueSetter vs = new TableValueSetter();
		vs.addField("org2",new Object[0]);
		vs.addField("accountbank2",new Object[0]);
		vs.addField("bank2",new Object[0]);
		vs.addField("currency2",new Object[0]);
		vs.addField("lstbalance2",new Object[0]);
		vs.addField("amount2",new Object[0]);
		// The modifyamount2 column is filled from the info's balance value, not from its amount.
		vs.addField("modifyamount2",new Object[0]);
		vs.addField("startdate",new Object[0]);
		vs.addField("enddate",new Object[0]);
		for (Iterator<BankOnLineUpdateInfo> iterator = selectedInfoList.iterator(); iterator.hasNext();) {
			BankOnLineUpdateInfo next = iterator.next();
			vs.addRow(new Object[]{
					next.getOrgId(),
					next.getAccountbankId(),
					next.getBankId(),
					next.getCurrencyId(),
					next.getLstbalance(),
					next.getAmount(),
					next.getBalance(),
					next.getStartdate(),
					next.getEnddate()
					});
		}
		model.batchCreateNewEntryRow("bankinfoentryentity", vs);
		model.endInit();
		// Refreshes the entry on the client after the batch insert.
		this.getView().updateView("bankinfoentryentity");
    }

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The period-end check reloads the entry from the database before recomputing, so it works
		// on the current stored data rather than on earlier edits.
		Control c = (Control)evt.getSource();
		String key = c.getKey();
		if(c.getKey().equals("btn_onlinecheck")) {// 期末校验
			this.initEntity();
			this.setDifferBalance();// 设置差异调整金额
		}else if(key.equalsIgnoreCase("btn_first") || key.equalsIgnoreCase("btn_last")|| key.equalsIgnoreCase("btn_next")|| key.equalsIgnoreCase("btn_end")){
			this.switchCard(c.getKey());
		}
	}
	
	// 设置期末差异调整金额
	private void setDifferBalance() {
		// Verifies that the card's last balance, plus total credits and minus total debits over
		// all check rows, equals the end balance typed into modifyamount. If it does, each row is
		// rewritten as a consistent running balance marked complete. Any failed check shows an
		// error and leaves the rows untouched.
		IDataModel model = this.getModel();
		BigDecimal modifyamount = (BigDecimal)model.getValue("modifyamount");
		// 校验当前录入期末校验余额，不能为0
		if(modifyamount.compareTo(BigDecimal.ZERO) == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("期末校验余额为0，请输入。", "CheckDetailModifyDataPlugin_0",
					"tmc-bei-formplugin", new Object[0]));
			return;
		}
		// 校验分录不能为空
		int rowCount = model.getEntryRowCount("entryentity");
		if(rowCount == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("校验信息为空。", "CheckDetailModifyDataPlugin_1",
					"tmc-bei-formplugin", new Object[0]));
			return;
		}
		BigDecimal lstbalance =(BigDecimal)model.getValue("lstbalance");// 昨日余额
		BigDecimal amountTotal = modifyamount;
		BigDecimal debittotalTotal = BigDecimal.ZERO;
		BigDecimal credittotalTotal = BigDecimal.ZERO;
		for(int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			debittotalTotal = debittotalTotal.add((BigDecimal)model.getValue("debitamount", rowIndex));// 借
			credittotalTotal = credittotalTotal.add((BigDecimal)model.getValue("creditamount", rowIndex));// 贷
		}
		// 昨日余额 + 贷方合计 - 借方合计 应等于期末校验余额
		if(lstbalance.add(credittotalTotal).subtract(debittotalTotal).subtract(amountTotal).compareTo(BigDecimal.ZERO) != 0) {
			BigDecimal subtractResult = lstbalance.add(credittotalTotal).subtract(debittotalTotal).subtract(amountTotal);
			StringBuilder sb = new StringBuilder();
			sb.append(String.format(ResManager.loadKDString("期末校验余额不正确，还差%s。",
				"CheckDetailModifyDataPlugin_2", "tmc-bei-formplugin", new Object[0]), subtractResult.setScale(modifyamount.scale(), BigDecimal.ROUND_HALF_UP)));
			this.getView().showErrorNotification(sb.toString());
			return;
		}
		String result = (new BeiBizResource()).getIntact();// 完整
		String resulttype = DetailCorrectTypeEnum.INTACT.getValue();// 完整
		// Each row starts from the previous row's computed end balance. Example: starting at 1000,
		// a row with credit 300 and debit 100 gets lstbalancere 1000 and valibalance 1200, and the
		// next row starts from 1200.
		for(int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			model.setValue("lstbalancere",lstbalance,rowIndex);
			BigDecimal debittotal = (BigDecimal)model.getValue("debitamount", rowIndex);
			BigDecimal credittotal = (BigDecimal)model.getValue("creditamount", rowIndex);
			BigDecimal amount = lstbalance.add(credittotal).subtract(debittotal);
			lstbalance = amount;
			// Because the totals already matched, each row's difference is set to zero and its
			// result to complete.
			model.setValue("differamount", BigDecimal.ZERO, rowIndex);//差异调整金额
			model.setValue("valibalance", amount, rowIndex);//校验日余额
			//完整
			model.setValue("result", result, rowIndex);
			model.setValue("resulttype", resulttype, rowIndex);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// Item keys are compared ignoring case, and any other toolbar item is left to the base
		// class.
		if ("bar_importdetail".equalsIgnoreCase(itemKey)) {
			// 导入交易明细
			importDetailClick();
		}else if("bar_onlinequery".equalsIgnoreCase(itemKey)) {
			// 联机查询
			onlineQueryClick();
		}else if("bar_refresh".equalsIgnoreCase(itemKey)) {
			// 刷新
			refreshClick();
		}
	}
	
	private void refreshClick() {
		// Reloads the check entry from the current header fields.
		initEntity();
	}
	
	private void importDetailClick() {
		// At least one check row is required, but the ids themselves are not passed to the list
		// that opens.
		List<Long> idList = this.getSelectedIdList();
		if(null == idList || idList.size() == 0) {
	    	this.getView().showTipNotification((new BeiBizResource()).getPleaseSelect());
	    	return;
		}
		// Opens the transaction-detail import list in a new main tab.
		this.showTransDetailQueryFrm();
		
	}
	
	private void onlineQueryClick() {
		// Every row of the check entry is sent, not only the rows selected in the grid.
		List<Long> idList = this.getSelectedIdList();
		if(null == idList || idList.size() == 0) {
	    	this.getView().showTipNotification((new BeiBizResource()).getPleaseSelect());
	    	return;
		}
		
		// 打开联机查询单据
		this.showOnLineQueryFrm(idList);
	}
	
	private List<Long> getSelectedIdList() {
		// Collects the id of every check row, which is the bank balance id loaded by initEntity.
		// It shows a tip and returns null when the entry is empty.
		int entryRowCount = this.getModel().getEntryRowCount("entryentity");
		if(entryRowCount == 0){
	    	this.getView().showTipNotification((new BeiBizResource()).getPleaseSelect());
	    	return null;
		}
		List<Long> idList = new ArrayList<>(entryRowCount);
		for(int i = 0; i < entryRowCount; i ++) {
			idList.add((Long)this.getModel().getValue("id",i));
		}
		return idList;
	}
	
	/**
     * 打开联机查询单据
     * */
    private void showOnLineQueryFrm(List<Long> idList) {
	    // Opens bei_onlinequery as a modal form, passing the balance ids and the "detail" query
	    // mode in its custom parameters.
	    FormShowParameter parameter = new FormShowParameter();
	    parameter.getOpenStyle().setShowType(ShowType.Modal);
	    parameter.setFormId("bei_onlinequery");
	    parameter.getCustomParams().put("idList", idList);
	    parameter.getCustomParams().put("query", "detail");
	    this.getView().showForm(parameter);
    }
	
    private void showTransDetailQueryFrm() {
	    ListShowParameter para = new ListShowParameter();
	    para.setBillFormId("bei_betransdetail_imp");
	    para.setFormId("bos_list");
	    para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
	    para.getPageId();
	    this.getView().showForm(para);
    }
	
    private void initEntity() {
    	// Rebuilds the check entry with one row per stored daily balance of the header's bank,
    	// organisation and account within the date range, narrowed to the header currency when one
    	// is set. Each row carries that day's transaction totals and a result.
    	AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		DynamicObject org = (DynamicObject)model.getValue("org");
		Long orgId = (Long)org.getPkValue();
		DynamicObject accountbank = (DynamicObject)model.getValue("cardaccountbank");
		Long accountbankId = (Long)accountbank.getPkValue();
		DynamicObject bank = (DynamicObject)model.getValue("bank");
		Long bankId = (Long)bank.getPkValue();
		DateRangeEdit dateEdit = this.getControl("dateranges");
		Date startDate = (Date)model.getValue(dateEdit.getStartDateFieldKey());
		Date endDate = (Date)model.getValue(dateEdit.getEndDateFieldKey());
		String balanceSelectField = "id,company,currency,accountbank,accountbank.bank,bizdate,lstbalance,amount,datasource,modifytime";
		String detailSelectField = "id,company,currency,accountbank,accountbank.bank,bizdate,transbalance,debitamount,creditamount,modifytime";
		// Both entities are queried with the same filter array, so each path used here must exist
		// in both bei_bankbalance and bei_transdetail.
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("accountbank.bank.id", "=", bankId));
		filters.add(new QFilter("company.id", "=", orgId));
		filters.add(new QFilter("accountbank.id", "=", accountbankId));
		QFilter startDateQFilter = new QFilter("bizdate", ">=", startDate);
		QFilter endDateQFilter = new QFilter("bizdate", "<=", endDate);
		QFilter dateQFilter = startDateQFilter.and(endDateQFilter);
		filters.add(dateQFilter);
		if(null != model.getValue("cardcurrency")) {
			DynamicObject currency = (DynamicObject)model.getValue("cardcurrency");
			Long currencyId = (Long)currency.getPkValue();
			filters.add(new QFilter("currency.id", "=", currencyId));
		}
		// Balances are ordered by business date ascending so the entry reads in date order.
		try (DataSet bankbalanceDataSet = QueryServiceHelper.queryDataSet("initEntity()", "bei_bankbalance", 
				balanceSelectField, filters.toArray(new QFilter[0]), "bizdate asc")){
			try (DataSet detailDataSet = QueryServiceHelper.queryDataSet("initEntity()", "bei_transdetail", 
					detailSelectField, filters.toArray(new QFilter[0]), null)){
				// Details are summed per company, account, bank, currency and day, keeping the
				// latest modify time and the number of detail lines.
				DataSet detailGroupByDataSet = detailDataSet.copy().groupBy(new String[] {"company","accountbank","accountbank.bank","currency","bizdate"})
						.max("modifytime").sum("debitamount").sum("creditamount").sum("transbalance").count().finish();
				// The left join keeps every balance day even when it has no details. Those days
				// get null totals and a null count, which are turned into zero below. Days that
				// have details but no balance row are dropped.
				DataSet balanceAnddetailDataSet = bankbalanceDataSet
						.join(detailGroupByDataSet, JoinType.LEFT).on("accountbank", "accountbank").on("currency", "currency")
						.on("bizdate", "bizdate")
						.select(new String[] { "id","company","accountbank","accountbank.bank","currency","lstbalance","amount","bizdate","datasource","modifytime balancemodifytime" },
								new String[] { "count","debitamount", "creditamount", "modifytime detailmodifytime" })
						.finish();
				Iterator<Row> it = balanceAnddetailDataSet.iterator();
				model.deleteEntryData("entryentity");
				model.beginInit();
				TableValueSetter vs = new TableValueSetter();
				vs.addField("id",new Object[0]);
				vs.addField("bizdate",new Object[0]);
				vs.addField("detialtotal",new Object[0]);
				vs.addField("debitamount",new Object[0]);
				vs.addField("creditamount",new Object[0]);
				vs.addField("valibalance",new Object[0]);
				vs.addField("differamount",new Object[0]);
				vs.addField("detailupdatetime",new Object[0]);
				vs.addField("balanceupdatetime",new Object[0]);
				vs.addField("lstbalancere",new Object[0]);
				vs.addField("amountre",new Object[0]);
				vs.addField("result",new Object[0]);
				vs.addField("resulttype",new Object[0]);
				vs.addField("currency",new Object[0]);
				vs.addField("accountbank",new Object[0]);
				String result = "";
				String resulttype = "";
				String intactResult = (new BeiBizResource()).getIntact();
				String lostResult = (new BeiBizResource()).getLost();
				String missingResult = (new BeiBizResource()).getMissing();
				while (it.hasNext()) {
					Row row = it.next();
					BigDecimal lstbalance = row.getBigDecimal("lstbalance") == null ? BigDecimal.ZERO : row.getBigDecimal("lstbalance");
					BigDecimal amount = row.getBigDecimal("amount") == null ? BigDecimal.ZERO : row.getBigDecimal("amount");
					BigDecimal debittotal = row.getBigDecimal("debitamount") == null ? BigDecimal.ZERO : row.getBigDecimal("debitamount");
					BigDecimal credittotal = row.getBigDecimal("creditamount") == null ? BigDecimal.ZERO : row.getBigDecimal("creditamount");
					// The difference is the last balance plus credits, minus debits, minus the
					// stored day balance. Example: 1000 + 500 - 200 - 1300 = 0 marks the day
					// complete, while a stored 1250 leaves 50 and marks the day with lostResult
					// and LOST_LST_BALANCE.
					BigDecimal balance = lstbalance.add(credittotal).subtract(debittotal).subtract(amount);
					result = intactResult;
					resulttype = DetailCorrectTypeEnum.INTACT.getValue();
					if(balance.compareTo(BigDecimal.ZERO) != 0) {
						result = lostResult;
						resulttype = DetailCorrectTypeEnum.LOST_LST_BALANCE.getValue();
					}else {
						result = intactResult;
					}
					// Values follow the addField order above: valibalance and amountre both get
					// the stored day balance, and differamount gets the computed difference.
					vs.addRow(new Object[]{
							row.get("id"),
							row.get("bizdate"),
							row.getInteger("count") == null ? Integer.valueOf(0) : row.getInteger("count"),
							debittotal,
							credittotal,
							amount,
							balance,
							row.get("detailmodifytime"),
							row.get("balancemodifytime"),
							lstbalance,
							amount,
							result,
							resulttype,
							row.get("currency"),
							row.get("accountbank")
					});
				}
				model.batchCreateNewEntryRow("entryentity", vs);
				model.endInit();
				this.getView().updateView("entryentity");
				// The joined and grouped data sets are not covered by the try blocks, so they are
				// closed here.
				balanceAnddetailDataSet.close();
				detailGroupByDataSet.close();
			}
		}
    }
    
    /**
     * 卡片切换
     * */
    private void switchCard(String key) {
		// Works out the target card from the cached index and count, then shows it; moves past
		// either end are ignored. Example: with 3 cards and the index at 2, btn_next does nothing
		// and btn_last moves to 1.
		int cardNo = 0;
		if (this.getPageCache().get("cardNum") != null) {
		    cardNo = Integer.parseInt(this.getPageCache().get("cardNum"));
		}
		int cardTotal = Integer.parseInt(this.getPageCache().get("cardTotal"));
		if (key.equals("btn_first")) { //第一张卡片
		    if (cardNo == 0) {
		    	return;
		    }
		    cardNo = 0;
		} else if (key.equals("btn_last")) {// 上一张卡片
		    if (cardNo == 0) {
		    	return;
		    }    
		    cardNo--;
		} else if (key.equals("btn_next")) { // 下一张卡片
		    if (cardNo == cardTotal - 1) {
		    	return;
		    }
		    cardNo++;
		} else if (key.equals("btn_end")) { // 最后一张卡片
		    if (cardNo == cardTotal - 1) {
		    	return;
		    }
		    cardNo = cardTotal - 1;
		}
    
		// A key that matches none of the branches leaves the index unchanged, so the current card
		// is shown again.
		this.writeCard(cardNo);
    }
	
	private void writeCard(int cardNo) {
		this.setBankInfoCard(cardNo);
    }

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		this.getModel();
	    // For balanceonlinequery, passes the grid's selected row indexes as a JSON array in the
	    // "selected" option variable, together with the query mode "amount". Both are written
	    // inside the loop, so nothing is set when no row is selected. The last write holds all
	    // indexes, so rows 0 and 2 give "[0,2]".
	    FormOperate operate = (FormOperate) args.getSource();
	    if (StringUtils.equals(operate.getOperateKey(), "balanceonlinequery")) {
	    	EntryGrid entry = this.getControl("entryentity");
	    	int[] rows = entry.getSelectRows();
	    	List<Integer> selected = new ArrayList<>(rows.length);
	    	for (int index : rows) {
	    		selected.add(index);
	    		operate.getOption().setVariableValue("selected", SerializationUtils.toJsonString(selected.toArray(new Integer[0])));
	    		operate.getOption().setVariableValue("query", "amount");
	    	}
	    }
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if (StringUtils.equals(args.getOperateKey(), "balanceonlinequery")) {
			// Reloads the check entry from the database once the balance online query operation
			// has run.
			this.initEntity();
	    }
	}

}
