/*
 * Shows one bank account's balance and transaction details from stored balance and detail records,
 * and lets the current user keep favourite account and currency pairs, shown as cards.
 * fillPageData reads the filter conditions held by the page, fills the detail entry and the
 * balance header fields, then switches the add and remove favourite buttons. initFavoriteList
 * rebuilds up to seven cards from getUserFavoriteList. Clicking a card, or picking one from the
 * "more" list, stores that favourite's id under "favorite.name" in the page cache, redraws the
 * filter panel and runs fillPageData again. The page cache also holds the first-init flag, the
 * highlighted card index and the id of the favourite that the remove button deletes.
 */
package kd.tmc.bei.formplugin.online;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.bei.business.bean.AccountPredictDateResult;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.bei.business.opservice.elec.ViewReceiptService;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcAttachmentHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.dync.AbstractTmcDyncListPlugin;

/**
 * Extends the dynamic list base plugin and also listens for card row clicks on the favourite
 * entry.
 */
public class OnlineQueryPlugin extends AbstractTmcDyncListPlugin implements RowClickEventListener {

	/**
	 * Used only to log the message of a failed favourite save.
	 */
	private static final Log logger = LogFactory.getLog(OnlineQueryPlugin.class);
	/**
	 * Holds the wrapped filter container arguments; it is reassigned on every filterContainerInit
	 * call and set nowhere else in this class.
	 */
	protected FilterContainerInitArgs initArgs;
	/**
	 * Page cache key under which the highlighted favourite card index is kept as a string, so the
	 * next selection can reset that card's font colour.
	 */
	private static final String CACHE_SELECT_FAV = "SELECT_FAV";// 选中收藏夹的行

	@Override
	public void filterContainerInit(FilterContainerInitEvent args) {
		initArgs = new FilterContainerInitArgs(args);
		// The "isFirstInit" flag makes the first fill and the callback registration run once per
		// page; later filter container inits only refresh initArgs.
		if (this.getPageCache().get("isFirstInit") == null) {
			this.getPageCache().put("isFirstInit", "true");
			this.fillPageData();
			// The client answers this callback through clientCallBack, which fills the page a
			// second time.
			this.getView().addClientCallBack("refreshcurrecny");
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 查看更多
		Button favoriteMore = this.getControl("favoritemore");
		favoriteMore.addClickListener(this);
		// 加入收藏
		Button favoriteAdd = this.getControl("addfavorite");
		favoriteAdd.addClickListener(this);
		// 取消收藏
		Button favoriteDel = this.getControl("delfavorite");
		favoriteDel.addClickListener(this);
		// 用户点击其中一个收藏后，填充上收藏夹的名称
		CardEntry cardEntry = this.getControl("favoriteentry");
		cardEntry.addRowClickListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		// Favourite cards are rebuilt before every data binding, so they follow favourites saved
		// or deleted elsewhere.
		super.beforeBindData(e);
		// 需要初始化一下收藏夹列表
		this.initFavoriteList();
	}

	/**
	 * Loads the current user's favourites whose account has the bank interface flag set, whose
	 * bank is not a clearing house and whose account is not virtual. It keeps only favourites
	 * whose currency is still among the account's currencies and sorts them newest modification
	 * first. The result is empty, never null, when nothing matches.
	 */
	private List<DynamicObject> getUserFavoriteList() {
		List<DynamicObject> favorites = new ArrayList<>(16);
		QFilter[] filters = {
				// 1.当前用户
				new QFilter("creator", "=", RequestContext.get().getCurrUserId()),
				new QFilter("accountbank.issetbankinterface", "=", "1"),
				// 3.不考虑票据银行行账户
				new QFilter("accountbank.bank.finorgtype.number", QCP.not_equals, FinOrgTypeEnum.CLEARINGHOUSE.getNumber()),
				VisibleVirtualAcctHelper.notVirtualAcctQfTOBankJournal()
		};
		Map<Object, DynamicObject> favMap = TmcDataServiceHelper.loadFromCache("bei_account_favorite", filters);
		if (!favMap.isEmpty()) {
			// Loads the accounts in one batch from the distinct account ids; a favourite whose
			// account is not found is dropped by the orElse(FALSE) branch.
			Map<Object, DynamicObject> accountBankMap = TmcDataServiceHelper.loadFromCache(
					favMap.values().stream().map(t -> t.getLong("accountbank.id")).distinct().toArray(),
					"bd_accountbanks");
			// 收藏的银行账户币种需要在银行账户的币种中能找到
			favorites = favMap.values().stream().filter(
							t -> Optional.ofNullable(accountBankMap.get(t.getLong("accountbank.id")))
									.map(at -> at.getDynamicObjectCollection("currency").stream().map(w -> w.getLong("fbasedataid.id"))
											.anyMatch(x -> x.equals(t.getLong("currency.id"))))
									.orElse(Boolean.FALSE))
					.collect(Collectors.toList());
			// 按修改时间降序
			favorites.sort(Collections.reverseOrder(Comparator.comparing(s -> s.getDate("modifytime"))));
		}
		return favorites;
	}

	/**
	 * Rebuilds the favourite cards from getUserFavoriteList but shows at most seven. For example,
	 * nine favourites give seven cards with "favoritemore" visible, while exactly seven give seven
	 * cards with it hidden.
	 */
	private void initFavoriteList() {
		List<DynamicObject> favoriteList = this.getUserFavoriteList();
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// Cleared even when the list is empty, so that a deleted last favourite disappears from
		// the cards.
		model.deleteEntryData("favoriteentry");// 清空现有收藏夹列表
		if (EmptyUtil.isNoEmpty(favoriteList)) {
			// Row creation runs between beginInit and endInit, the same pairing fillPageData uses
			// for the detail entry.
			model.beginInit();
			// 由于要显示收藏夹的数量与下方的看更多的显示与否挂钩--使用CardsEntry控件来实现
			List<DynamicObject> list = favoriteList.size() > 7 ? favoriteList.subList(0, 7) : favoriteList;
			// 设置批量创建行的setter
			TableValueSetter setter = new TableValueSetter();
			// 由于要显示到收藏夹的名称需要用到银行账户的一些信息:来源于银行库、银行分类库
			Object[] bankIds = list.stream().map(t -> t.getLong("accountbank.bank.id")).toArray();
			// Financial institutions are loaded once for the shown banks and then looked up per
			// favourite by bank id to build each name.
			Map<Object, DynamicObject> finOrgMap = TmcDataServiceHelper.loadFromCache(bankIds, "bd_finorginfo");
			Object[] favNames = list.stream().map(t -> makeFavoriteName(t, finOrgMap.get(t.getLong("accountbank.bank.id")))).toArray(Object[]::new);
			setter.addField("favoritename", favNames);// 收藏名称
			// Each card row keeps the favourite's primary key in "favorite"; selectFavoriteItem
			// and entryRowClick read it back by row index.
			setter.addField("favorite", list.stream().map(DataEntityBase::getPkValue).toArray());
			model.batchCreateNewEntryRow("favoriteentry", setter);
			model.endInit();
		}
		// 是否显示收藏外夹列表cardsEntry，当收藏列表中有数据时，显示，无数据时，不显示
		this.getView().setVisible(EmptyUtil.isNoEmpty(favoriteList), "favoriteentry");
		// Forces the card entry to redraw, because the rows were created during model init.
		this.getView().updateView("favoriteentry");// 刷新收藏夹分录，数据不能刷新的时候，使用这个来刷新分录
		// 是否显示查看更多：当数据数量大于7时，显示，数据数量小于7时，不显示
		this.getView().setVisible(favoriteList.size() > 7, "favoritemore");
	}

	/**
	 * Builds the card label as category, account number and currency number joined by " | ". The
	 * category is the bank category name when the institution's type is BANK, and the institution
	 * name otherwise.
	 */
	private String makeFavoriteName(DynamicObject favorite, DynamicObject finOrg) {
		String cateName = FinOrgTypeEnum.BANK.getNumber().equals(finOrg.getString("finorgtype.number")) ?
				finOrg.getString("bank_cate.name") : finOrg.getString("name");
		String bankNumber = favorite.getString("accountbank.bankaccountnumber");//银行账号
		// A category longer than 4 characters keeps only its last 4, so "ABCDEFG" becomes
		// "...DEFG".
		cateName = cateName.length() > 4 ? "..." + cateName.substring(cateName.length() - 4) : cateName;
		// An account number longer than 8 characters keeps its first and last 4, so
		// "6222020200112233" becomes "6222...2233", and the label reads "...DEFG | 6222...2233 |
		// CNY".
		bankNumber = bankNumber.length() > 8 ? bankNumber.substring(0, 4) + "..." + bankNumber.substring(bankNumber.length() - 4) : bankNumber;
		return cateName + " | " + bankNumber + " | " + favorite.getString("currency.number");
	}

	/**
	 * 客户端业务处理
	 */
	public void clientCallBack(ClientCallBackEvent e) {
		String name = e.getName();
		// Only the "refreshcurrecny" callback registered in filterContainerInit is handled; other
		// names are ignored.
		if ("refreshcurrecny".equals(name)) {
			this.fillPageData();
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String opKey = formOperate.getOperateKey();
		// A refresh reloads the form data from the cached filters before the operation itself
		// runs.
		if ("refresh".equals(opKey)) {
			fillPageData();
		} else if ("transdetail".equals(opKey)) {
			// May cancel the transaction detail query before it is sent to the bank.
			checkPredictDate(args);
		} else if ("receipt".equals(opKey)) {
			// Passes the receipt number of the detail row under the cursor to the operation as the
			// option variable "receiptNo".
			String receiptNo = getModel().getEntryRowEntity("entryentity",
					getModel().getEntryCurrentRowIndex("entryentity")).
					getString("receiptno");
			formOperate.getOption().setVariableValue("receiptNo", receiptNo);
		}
	}

	/**
	 * Does nothing unless both company and account are set. Otherwise it asks AccountBankHelper
	 * for the QUERY function with today as both dates, and when the result reports isPermit it
	 * shows the predicted date as yyyy-MM-dd and cancels the operation.
	 */
	private void checkPredictDate(BeforeDoOperationEventArgs args) {
		Date currentDate = DateUtils.getCurrentDate();
		DynamicObject company = (DynamicObject) getModel().getValue("company");
		DynamicObject accountBank = (DynamicObject) this.getModel().getValue("accountbank");
		if (EmptyUtil.isEmpty(company) || EmptyUtil.isEmpty(accountBank))
			return;

		AccountPredictDateResult result = AccountBankHelper.computer(BankFuncEnum.QUERY.getValue(), company.getLong("id"),
				accountBank.getLong("id"), currentDate, currentDate);
		if (result.isPermit()) {
			getView().showTipNotification(
					ResManager.loadKDString("当前银行账户设置的查询预计开通日期为%s，不允许联机查询交易明细。", "OnlineQueryPlugin_0", "tmc-bei-formplugin",
							new Object[]{DateUtils.formatString(result.getPredictDate(), "yyyy-MM-dd")}));
			args.setCancel(true);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// After a successful online query, detail query or batch balance query, the page is
		// refilled so the newly fetched records appear.
		if (("onlinequery".equals(args.getOperateKey()) || "transdetail".equals(args.getOperateKey())
				|| "batchbalance".equals(args.getOperateKey())) && args.getOperationResult().isSuccess()) {
			fillPageData();
		}
		if ("receipt".equals(args.getOperateKey()) && args.getOperationResult() != null
				&& args.getOperationResult().isSuccess()) {
			// On success the receipt operation returns the receipt id in its message, which is
			// opened through ViewReceiptService.
			String elecReceiptId = args.getOperationResult().getMessage();
			List<Object> pkList = new ArrayList<>();
			pkList.add(elecReceiptId);
			ViewReceiptService service = new ViewReceiptService();
			service.openReceiptById(this.getView(), pkList.toArray());
		}
	}

	/**
	 * A full search clears the card selection and its highlight before refilling, so the results
	 * follow only the search panel conditions.
	 */
	public void filterSearchClickEvent(SearchClickEvent searchEvent) {
		// 当用户使用全查询时，由于查询框内可能设置了一些条件，查询框内的条件与收藏夹无关
		// 当用户点击了全查询后，直接刷新页面，这时已选中的收藏夹信息无意义；如果需要刷新显示选中的收藏夹自身的信息，那边将无法自定义查询
		CardEntry favoriteCard = this.getControl("favoriteentry");
		favoriteCard.selectCard(-1);// 清除选中收藏夹的行
		setSelectFavFontColor(-1);
		this.fillPageData();
	}

	/**
	 * 页面数据填充--重写父类方法
	 */
	@Override
	public void fillPageData() {
		// Returns without changing the form when the page holds no filters.
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		List<QFilter> qFilters = getQFilterFromPagCache();
		if (null == qFilters || qFilters.size() == 0) {
			return;
		}
		// 指定银行时，会带出银行类别的条件去过滤
		Object currency = null;
		// Stays 0 when no account filter exists; the same holds for orgid with the company filter.
		Long accountBankId = 0L;
		Object bankId = null;
		Long orgid = 0L;
		for (QFilter qfilter : qFilters) {
			// The bank filter is retargeted to the bank category when the financial type filter
			// carries that exact id; in every case its value becomes the fallback bank id.
			if ("bank.id".equals(qfilter.getProperty())) {
				List<QFilter> financialTypeIdFilter = qFilters.stream()
						.filter(p -> "financialtype.id".equals(p.getProperty())).collect(Collectors.toList());
				if (financialTypeIdFilter.size() > 0
						&& "615763944224700416".equals(financialTypeIdFilter.get(0).getValue().toString()))
					qfilter.__setProperty("bank.bank_cate.id");
				// Filter values are parsed as Long, so a non-numeric value throws
				// NumberFormatException.
				bankId = Long.valueOf(qfilter.getValue().toString());
			}
			if ("currency.id".equals(qfilter.getProperty())) {
				currency = Long.valueOf(qfilter.getValue().toString());
			}

			if ("accountbank.id".equals(qfilter.getProperty())) {
				accountBankId = Long.valueOf(qfilter.getValue().toString());
			}

			if ("company.id".equals(qfilter.getProperty())) {
				orgid = Long.valueOf(qfilter.getValue().toString());
			}
		}
		// 删除财务组织类别条件
		qFilters.removeIf(t -> "financialtype.id".equals(t.getProperty()));
		// 排除金融机构类别编码为FI-015的数据
		qFilters.add(new QFilter("bank.finorgtype.number", QCP.not_equals, "FI-015"));
		String balanceSelectField = "accountbank,accountbank.bank,accountbank.bank.name,accountbank.bank.logo," +
				"company,accountbank.bankaccountnumber,currency,modifytime,bizdate,amount,valibalance,lstbalance,"
				+ "bank.bank_cate,bank.logo,accountbank.currency,bank";
		String detailSelectField = "id,bizdate,biztime,description,creditamount," +
				"debitamount,transbalance,oppunit,oppbanknumber,oppbank,modifytime,accountbank.bank.id,sortno,receiptno,sortid";
		// The same filter array is applied to both entities. Balances come back earliest business
		// date first and only the first row is used, while details are ordered by business time,
		// then sortid descending and sortno ascending. Try-with-resources closes both data sets.
		try (DataSet bankbalanceDataSet = QueryServiceHelper.queryDataSet("initEntity()", "bei_bankbalance", balanceSelectField, qFilters.toArray(new QFilter[0]), "bizdate ASC");
			 DataSet detailDataSet = QueryServiceHelper.queryDataSet("initEntity()", "bei_transdetail", detailSelectField, qFilters.toArray(new QFilter[0]), "biztime,sortid DESC,sortno ASC")) {
			// 将查询出来的明细数据填充到明细分录
			model.deleteEntryData("entryentity");
			model.beginInit();
			TableValueSetter vs = new TableValueSetter();
			// Field order must match the value order in addRow below; "updatetime" receives each
			// record's modifytime.
			vs.addField("id");
			vs.addField("biztime");
			vs.addField("description");
			vs.addField("creditamount");
			vs.addField("debitamount");
			vs.addField("transbalance");
			vs.addField("oppunit");
			vs.addField("oppbanknumber");
			vs.addField("oppbank");
			vs.addField("updatetime");
			vs.addField("receiptno");
			for (Iterator<Row> it = detailDataSet.iterator(); it.hasNext(); ) {
				Row row = it.next();
				vs.addRow(new Object[]{row.get("id"), row.get("biztime"), row.get("description"),
						row.get("creditamount"), row.get("debitamount"), row.get("transbalance"), row.get("oppunit"),
						row.get("oppbanknumber"), row.get("oppbank"), row.get("modifytime"), row.get("receiptno")});
			}
			model.batchCreateNewEntryRow("entryentity", vs);
			model.endInit();
			// The entry was filled during model init, so it is redrawn explicitly.
			this.getView().updateView("entryentity");

			// 将余额查询结果回写到对应字段
			Iterator<Row> bankbalanceIt = bankbalanceDataSet.iterator();
			Row row = null;
			// The account named by the filter supplies the fallback bank and logo when no balance
			// record matches.
			DynamicObjectCollection accountBanks = QueryServiceHelper.query("bd_accountbanks",
					"id,bankaccountnumber,bank.id,bank.logo", new QFilter[]{new QFilter("id", QCP.equals, accountBankId)});
			String bankLogo = "";
			Long accountbank = null;
			if (accountBanks.size() > 0) {
				accountbank = accountBanks.get(0).getLong("id");
				// Falls back to 0 when the account has no bank.
				bankId = accountBanks.get(0).get("bank.id") == null ? 0l : accountBanks.get(0).get("bank.id");
				bankLogo = accountBanks.get(0).getString("bank.logo");
			}
			// 处理查询匹配不到记录的场景
			if (bankbalanceIt.hasNext()) {
				row = bankbalanceIt.next();
			}
			// Each header field takes the balance record's value when one exists, otherwise the
			// value parsed from the filters; bizdate falls back to today and modifytime to null.
			this.getModel().setValue("bank", row == null ? bankId : row.get("bank"));
			bankLogo = row == null ? bankLogo : row.getString("bank.logo");
			this.getModel().setValue("banklogo", TmcAttachmentHelper.getRealPath(bankLogo));
			this.getModel().setValue("company", row == null ? orgid : row.getString("company"));
			this.getModel().setValue("accountbank", row == null ? accountbank : row.getString("accountbank"));
			this.getModel().setValue("currency", row == null ? currency : row.getString("currency"));
			this.getModel().setValue("modifytime", row == null ? null : row.get("modifytime"));
			this.getModel().setValue("bizdate", row == null ? DateUtils.getCurrentDate() : row.get("bizdate"));
			// Amounts stay null when missing, which hides their fields below.
			this.getModel().setValue("amount", row != null && row.get("amount") != null ? row.getBigDecimal("amount") : null);
			this.getModel().setValue("valibalance", row != null && row.get("valibalance") != null ? row.getBigDecimal("valibalance") : null);
			this.getModel().setValue("lstbalance", row != null && row.get("lstbalance") != null ? row.getBigDecimal("lstbalance") : null);
			this.getView().setVisible(EmptyUtil.isNoEmpty(this.getModel().getValue("currency")), "valibalance", "amount", "lstbalance");
			// Each balance field is finally shown only when its own value is present.
			this.getView().setVisible(this.getModel().getValue("amount") != null, "amount");
			this.getView().setVisible(this.getModel().getValue("valibalance") != null, "valibalance");
			this.getView().setVisible(this.getModel().getValue("lstbalance") != null, "lstbalance");
			DynamicObject accountBank = (DynamicObject) this.getModel().getValue("accountbank");
			// The label is shown only for an account flagged iselecpayment.
			boolean isShow = EmptyUtil.isNoEmpty(accountBank) && accountBank.getBoolean("iselecpayment");
			this.getView().setVisible(isShow, "dceplab");

			// 判断当前账户与币别是否已收藏，设置收藏按钮显隐
			this.showFavoriteButton();
		}
	}

	/**
	 * 显示/隐藏收藏、删除按钮
	 */
	private void showFavoriteButton() {
		// Both buttons stay hidden until account and currency are both set. Then the current
		// user's favourite for that pair decides between remove (found) and add (not found).
		boolean showAddFav = false;
		boolean showDelFav = false;
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject accountBank = dataEntity.getDynamicObject("accountbank");
		DynamicObject currency = dataEntity.getDynamicObject("currency");
		// 当银行账户和币种不为空时，显示收藏按钮
		if (EmptyUtil.isNoEmpty(accountBank) && EmptyUtil.isNoEmpty(currency)) {
			// 通过银行账户、币种、当前用户，查询收藏表，如果存在数据则显示取消收藏按钮，否则显示收藏按钮
			QFilter[] filters = new QFilter[]{
					// 1. 当前用户
					new QFilter("creator", QCP.equals, RequestContext.get().getCurrUserId()),
					// 2. 银行账户
					new QFilter("accountbank.id", QCP.equals, accountBank.getPkValue()),
					// 3. 币种
					new QFilter("currency.id", QCP.equals, currency.getPkValue())
			};
			DynamicObject favorite = TmcDataServiceHelper.loadSingleFromCache("bei_account_favorite", filters);
			if (EmptyUtil.isNoEmpty(favorite)) {
				showDelFav = true;
				// Stores the found favourite's id for the remove button's click, which reads this
				// key back.
				this.getPageCache().put("delfavorite", favorite.getPkValue().toString());
			} else {
				showAddFav = true;
			}
		}
		this.getView().setVisible(showAddFav, "addfavorite");
		this.getView().setVisible(showDelFav, "delfavorite");
	}

	/**
	 * 获取实体对象id
	 */
	protected String getEntityName() {
		// The entity id used for this page's data.
		return "bei_bankbalance_view";
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		IDataModel model = this.getModel();
		if (source instanceof Button) {
			String buttonKey = ((Button) source).getKey();
			if ("favoritemore".equals(buttonKey)) {
				// 查看更多逻辑 展示用户已有的收藏夹
				ListShowParameter showParameter = new ListShowParameter();
				// Opens a modal single-select list of favourites at 960 by 580 pixels. Its result
				// returns to closedCallBack under the action id "favoritemore".
				showParameter.setLookUp(true);
				showParameter.setMultiSelect(false);
				showParameter.setFormId("bos_listf7");//单据列表模板父类型
				showParameter.setBillFormId("bei_account_favorite");
				// 设置界面宽度，高度
				StyleCss styleCss = new StyleCss();
				styleCss.setWidth("960px");
				styleCss.setHeight("580px");
				showParameter.getOpenStyle().setInlineStyleCss(styleCss);
				showParameter.getOpenStyle().setShowType(ShowType.Modal);//弹窗
				showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "favoritemore"));
				// Limits the list to the same checked favourites as the cards, including those
				// past the seventh, ordered by modification time descending.
				Set<Object> favIds = this.getUserFavoriteList().stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
				List<QFilter> filterList = Collections.singletonList(new QFilter("id", QCP.in, favIds));
				showParameter.setListFilterParameter(new ListFilterParameter(filterList, "modifytime desc"));
				this.getView().showForm(showParameter);
			} else if ("addfavorite".equals(buttonKey)) {// 收藏
				// The name joins the account number and currency number read back from the
				// references just set, for example "1001|CNY".
				DynamicObject favorite = TmcDataServiceHelper.newDynamicObject("bei_account_favorite");
				favorite.set("accountbank", model.getValue("accountbank"));
				favorite.set("currency", model.getValue("currency"));
				favorite.set("creator", RequestContext.get().getCurrUserId());
				favorite.set("name", favorite.getString("accountbank.number") + "|" + favorite.getString("currency.number"));
				favorite.set("enable", "1");
				favorite.set("status", BillStatusEnum.SAVE.getValue());
				// The save does not throw; on success the cards and buttons are rebuilt, and
				// otherwise the error is shown and its message logged.
				OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("save",
						"bei_account_favorite", new DynamicObject[]{favorite}, OperateOption.create());
				if (result.isSuccess()) {
					this.initFavoriteList();
					this.showFavoriteButton();
					this.getView().showSuccessNotification(ResManager.loadKDString("收藏成功。" , "OnlineQueryPlugin_1", "tmc-bei-formplugin", new Object[0]));
				} else {
					this.getView().showErrorNotification(ResManager.loadKDString("收藏失败。", "OnlineQueryPlugin_2", "tmc-bei-formplugin", new Object[0]));
					logger.error("save favorite fail {}", result.getMessage());
				}
			} else if ("delfavorite".equals(buttonKey)) {// 取消收藏
				// Uses the id that showFavoriteButton stored when it made this button visible.
				long pkVal = Long.parseLong(this.getPageCache().get("delfavorite"));
				DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("bei_account_favorite"), new Object[]{pkVal});
				this.getView().showSuccessNotification(ResManager.loadKDString("取消收藏成功。", "OnlineQueryPlugin_3", "tmc-bei-formplugin", new Object[0]));
				// 刷新收藏夹列表，刷新收藏、删除按钮的显示
				this.initFavoriteList();
				this.showFavoriteButton();
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		if ("favoritemore".equals(event.getActionId())) {
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
			if (EmptyUtil.isNoEmpty(returnData)) {
				// The list is single-select, so only the first returned row is used.
				String favId = returnData.get(0).getPrimaryKeyValue().toString();
				//设置查询的参数后，重新刷新选中收藏夹的名称
				this.getPageCache().put("favorite.name", favId);
				this.getView().updateView("filtercontainerap");
				// 选中对应的收藏夹卡片
				selectFavoriteItem(Long.parseLong(favId));
				// 查全的数据填充,用户修改查询框后，根据这部分的用户设置的参数，构造新的查询条件进行查全的数据查询
				this.fillPageData();
			}
		}
	}

	/**
	 * Selects and highlights the card whose favourite id matches. A favourite past the seventh
	 * card has no card, so nothing is selected.
	 */
	private void selectFavoriteItem(long favId) {
		CardEntry cardEntry = this.getControl("favoriteentry");
		IDataModel model = this.getModel();
		DynamicObjectCollection entryEntity = model.getEntryEntity("favoriteentry");
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject fav = (DynamicObject)model.getValue("favorite", i);
			if (fav.getLong("id") ==  favId) {
				cardEntry.selectCard(i);
				setSelectFavFontColor(i);
				break;
			}
		}
	}

	/**
	 * 收藏夹点击触发事件，根据用户的选中的收藏夹标题，和查询框中的条件共同过滤数据--这里使用CardEntry控件
	 *
	 * @param evt
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		Object source = evt.getSource();
		if (source instanceof CardEntry) {
			String entryKey = ((CardEntry) source).getEntryKey();
			if ("favoriteentry".equals(entryKey)) {
				// 修改选中收藏夹的字体颜色
				DynamicObject fav = (DynamicObject) this.getModel().getValue("favorite", evt.getRow());
				setSelectFavFontColor(evt.getRow());
				// 将选中的收藏夹id添加到参数缓存
				this.getPageCache().put("favorite.name", fav.getPkValue().toString());
				this.getView().updateView("filtercontainerap");
				// 重新按收藏夹条件过滤数据，查全
				this.fillPageData();
			}
		}
	}

	/**
	 * 设置选中收藏夹的行
	 * @param curIndex 需要选中的行索引，-1则取消选中样式
	 */
	private void setSelectFavFontColor(int curIndex) {
		// Resets the previously highlighted card to the unselected font colour #666666. For -1 it
		// then clears the stored index; otherwise it stores the new index and applies #5F81EB. For
		// example, clicking card 2 and then card 5 resets card 2, stores "5" and highlights card
		// 5.
		IPageCache pageCache = this.getPageCache();
		CardEntry cardEntry = this.getControl("favoriteentry");
		// 清除之前选中的收藏夹字体样式
		String index = pageCache.get(CACHE_SELECT_FAV);
		if (EmptyUtil.isNotBlank(index)) {
			int favIdx = Integer.parseInt(index);
			cardEntry.setCustomProperties("favoriteentry", favIdx,
					Collections.singletonMap("favoitem", Collections.singletonMap("fc", "#666666")));
		}
		if (curIndex < 0) {
			pageCache.remove(CACHE_SELECT_FAV);
		} else {
			// 设置选中的收藏夹字体样式
			pageCache.put(CACHE_SELECT_FAV, String.valueOf(curIndex));
			cardEntry.setCustomProperties("favoriteentry", curIndex,
					Collections.singletonMap("favoitem", Collections.singletonMap("fc", "#5F81EB")));
		}
	}
}
