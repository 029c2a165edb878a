/*
 * Drives a cascading filter panel in which company, institution type, bank or bank category, bank
 * account and currency each narrow the choices of the next, and the result is saved as serialized
 * query filters in the page cache. filterContainerInit fixes the company, works out which
 * institution types exist for it, loads its accounts, applies any saved favorite, and builds the
 * combo lists and defaults once per page. filterSearchClickEvent reads the clicked values, keeps
 * the choices above the clicked field, clears those below, and rebuilds everything. The selected*
 * lists and the loaded accountBanks are shared state across these calls, and the page cache
 * carries values between requests. filterContainerBeforeF7Select reads that cache to limit lookup
 * dialogs to the same accounts.
 */
package kd.tmc.bei.formplugin.online;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.dync.AbstractTmcDyncListPlugin;

/**
 * <p/>将筛选区单独作为一个插件， 子类实现只要继承此类即可。
 *
 */
public class OnlineFilterPlugin extends AbstractTmcDyncListPlugin{
	/**
	 * Kept with event so filterSearchClickEvent can rerun the initialization and rebuild the combo
	 * items without a fresh init event.
	 */
	protected FilterContainerInitArgs initArgs;					//筛选区初始化事件参数对象
	protected FilterContainerInitEvent event;
	/*所选单位*/
	protected List<Object> selectedOrgIdList = new ArrayList<>();
    /*所选银行*/
    protected List<Object> selectedBankIdList = new ArrayList<>();
	/*所选账户*/
	protected List<Object> selectedAcctIdList = new ArrayList<>();
    /*所选币别*/
    protected List<Object> selectedCurrencyIdList = new ArrayList<>();
	/**
	 * Rows loaded by initAccountBanks: account id plus its default and listed currencies.
	 * initCurrencyItemsList reads it, so it must be loaded first.
	 */
	protected DynamicObjectCollection accountBanks;
    /**
     * Institution-type combo items that initFinorgType found for the current company.
     * initFilterItem puts them into the financialtype column.
     */
    protected List<ComboItem> existFinancialTypeList = new ArrayList<>(10);
	/*机构类型*/
    protected List<Object> selectFinancialTypeIdList = new ArrayList<>(10);

	@Override
    public void filterContainerInit(FilterContainerInitEvent event){
		// Both objects are kept in fields because filterSearchClickEvent calls this method again
		// with the stored event.
		FilterContainerInitArgs args = new FilterContainerInitArgs(event);
		this.event=event;
        this.initArgs=args;
        // Company and institution-type columns become mandatory, because every later list is
        // computed from these two choices.
        for (FilterColumn filterColumn : event.getCommonFilterColumns()){
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if(fieldName.startsWith("company.")
                    || fieldName.startsWith("financialtype.")){
                commonFilterColumn.setMustInput(true);
            }
        }
        // The order matters. The company must be known before initFinorgType checks which account
        // types exist for it. Both must be set before initAccountBanks queries accounts by company
        // and bank.
        cacheFirstSelectedOrg(args);
        // 初始化机构类型
        initFinorgType(args);
        // 根据当前单位，初始化可选银取账户列表
        initAccountBanks(selectedOrgIdList);
        IPageCache pageCache = this.getPageCache();
        // A favorite id left in the page cache seeds every selection list from the saved account.
        // The id is removed afterwards so this runs once, and "init" is removed so initFilterItem
        // runs again below with the new selections.
        if(pageCache.get("favorite.name")!=null){
            long favId=Long.parseLong(pageCache.get("favorite.name"));
            // 获取收藏夹
            DynamicObject fav= TmcDataServiceHelper.loadSingleFromCache(favId,"bei_account_favorite");
            //获取账户开户行
            DynamicObject bank=TmcDataServiceHelper.loadSingleFromCache(fav.getLong("accountbank.bank.id"),"bd_finorginfo");
            //单位
            this.selectedOrgIdList.add(fav.getLong("accountbank.company.id"));
            //机构类别
            this.selectFinancialTypeIdList.clear();
            // Only the favorite's institution type is kept, so the default chosen by
            // initFinorgType is replaced.
            this.selectFinancialTypeIdList.add(bank.getLong("finorgtype.id"));
            //银行类别 银行类账户
            if(FinOrgTypeEnum.BANK.getNumber().equals(bank.getString( "finorgtype.number"))){
                // For a bank, the filter value is the bank category. For other institution types,
                // such as third-party payment, the institution itself is the value.
                // initAcctItemsList tells the two apart later.
                this.selectedBankIdList.add(bank.getLong("bank_cate.id"));
            }else{
                this.selectedBankIdList.add(bank.getPkValue());
            }
            //银行账户
            this.selectedAcctIdList.add(fav.getLong("accountbank.id"));
            //币别
            this.selectedCurrencyIdList.add(fav.getLong("currency.id"));
            pageCache.remove("favorite.name");
            pageCache.remove("init");
        }
        // The "init" flag limits initFilterItem to the first pass. Later refreshes reach it
        // through filterSearchClickEvent, which calls initFilterItem directly after rerunning this
        // method.
        if(pageCache.get("init")==null){
            pageCache.put("init","true");
            initFilterItem(args);
            //缓存所有过滤条件
            for(QFilter qfilter:getQFilterFromPagCache()){
                // Each filter's property is stored as a key with its value as text. That is how
                // keys such as "company.id" and "bank.id" become readable in
                // filterContainerBeforeF7Select.
                pageCache.put(qfilter.getProperty(),qfilter.getValue().toString());
            }
        }
	}
    @Override
    protected void fillPageData() {
    }

    /**
     * 返回过滤条件所选数据对应的单据名称，数据源
     * @return
     */
    protected String getEntityName(){
		// Fixed entity name for this panel. Subclasses can override it to point at another data
		// source.
		return "bei_bankbalance_view";
    }

    /**
     * 筛选区点击事件，筛选区域所选项本身不会触发刷新，在本方法进行处理
     * @param event
     */
    public void filterSearchClickEvent(SearchClickEvent event) {
        IPageCache pageCache = this.getPageCache();
        // Only the "customfilter" group is read. Each entry holds lists under "FieldName" and
        // "Value", and only the first element of each is used. An empty list becomes an empty
        // string.
        Map<String, List<Map<String, List<Object>>>> filtervalue = event.getFilterValues();
        List<Map<String, List<Object>>> customfilterList = filtervalue.get("customfilter");
        String orgId = "";
        String financialTypeId ="";
        String bankId ="";
        String accountBankId ="";
        String currencyId ="";
        for(Map<String,List<Object>>map:customfilterList){
            String fieldName = map.get("FieldName").size() > 0 ? map.get("FieldName").get(0).toString():"";
            String value = map.get("Value").size() > 0 ? map.get("Value").get(0).toString():"";
            if (fieldName.equals("company.id")) {
                orgId = value;
            } else if (fieldName.equals("bank.bank_cate.id")) {
                bankId = value;
            } else if (fieldName.equals("accountbank.id")) {
                accountBankId = value;
            } else if(fieldName.equals("currency.id")){
                currencyId = value;
            }else if(fieldName.equals("financialtype.id")){
                financialTypeId = value;
            }
        }
        // All selections are cleared, and the switch below refills only those at or above the
        // clicked field. The fields below it then fall back to the first item of their rebuilt
        // lists.
        selectedOrgIdList.clear();
        selectFinancialTypeIdList.clear();
        selectedBankIdList.clear();
        selectedAcctIdList.clear();
        selectedCurrencyIdList.clear();

        // The switch keeps the clicked field's filters and those above it in the chain company,
        // institution type, bank category, account, currency, and drops the rest. For example,
        // clicking accountbank.id keeps four entries and drops currency, so the currency becomes
        // the first currency of the chosen account.
        String clickFieldName = event.getCurrentCommonFilter().get("FieldName").get(0).toString();
        switch(clickFieldName) {
            // A change of company keeps only the company entry and resets the institution type to
            // the fixed value. That value is also cached under "selectFinancialTypeId" for the
            // bank-category lookup dialog.
            case "company.id":
                filtervalue.put("customfilter",filterFieldName(customfilterList,"company.id"));
                selectFinancialTypeIdList.clear();
                // 银行机构类型
                selectFinancialTypeIdList.add(615763944224700416L);
                this.getPageCache().put("selectFinancialTypeId","615763944224700416");
                break;
            // Only the type entry is kept here. The company still comes back through orgId below,
            // and bank, account and currency are recomputed for the new type.
            case "financialtype.id":
                filtervalue.put("customfilter",filterFieldName(customfilterList,"financialtype.id"));
                // The type id is cached for filterContainerBeforeF7Select only when the panel
                // actually sent one.
                if(StringUtils.isNotEmpty(financialTypeId)){
                selectFinancialTypeIdList.add(Long.valueOf(financialTypeId));
                pageCache.put("selectFinancialTypeId", String.valueOf(financialTypeId));
                }
                break;
            case "bank.bank_cate.id":
                filtervalue.put("customfilter",filterFieldName(customfilterList,"company.id","financialtype.id","bank.bank_cate.id"));
                if(StringUtils.isNotEmpty(financialTypeId)){
                    selectFinancialTypeIdList.add(Long.valueOf(financialTypeId));
                }
                if(StringUtils.isNotEmpty(bankId)){
                    selectedBankIdList.add(Long.valueOf(bankId));
                }
                break;
            case "accountbank.id":
                filtervalue.put("customfilter", filterFieldName(customfilterList,"company.id","financialtype.id","bank.bank_cate.id","accountbank.id"));
                if(StringUtils.isNotEmpty(financialTypeId)){
                    selectFinancialTypeIdList.add(Long.valueOf(financialTypeId));
                }
                if(StringUtils.isNotEmpty(bankId)){
                    selectedBankIdList.add(Long.valueOf(bankId));
                }
                if(StringUtils.isNotEmpty(accountBankId)){
                    selectedAcctIdList.add(Long.valueOf(accountBankId));
                }
                break;
            case "currency.id":
                filtervalue.put("customfilter", filterFieldName(customfilterList,"company.id","financialtype.id","bank.bank_cate.id","accountbank.id","currency.id"));
                if(StringUtils.isNotEmpty(financialTypeId)){
                    selectFinancialTypeIdList.add(Long.valueOf(financialTypeId));
                }
                if(StringUtils.isNotEmpty(bankId)){
                    selectedBankIdList.add(Long.valueOf(bankId));
                }
                if(StringUtils.isNotEmpty(accountBankId)){
                    selectedAcctIdList.add(Long.valueOf(accountBankId));
                }
                if(StringUtils.isNotEmpty(currencyId)){
                    selectedCurrencyIdList.add(Long.valueOf(currencyId));
                }
                break;
        }
        // selectedOrgIdList was cleared above, so the parsed company id is always used whenever it
        // is not blank. Otherwise the list stays empty, and the account queries are not limited by
        // company.
        if(selectedOrgIdList.isEmpty() && EmptyUtil.isNotBlank(orgId)){
            selectedOrgIdList.add(Long.parseLong(orgId));
        }
        // Rerunning initialization reloads the institution types and accounts for the new
        // selections. The "isPageOpen" and "init" flags stop it from resetting the company or
        // rebuilding the items, so initFilterItem is called next.
        this.filterContainerInit(this.event);
        initFilterItem(initArgs);
        //缓存所有过滤条件
        for(QFilter qfilter:getQFilterFromPagCache()){
            pageCache.put(qfilter.getProperty(),qfilter.getValue().toString());
        }
    }
    /**
     * Keeps, in their original order, the entries whose first FieldName is one of keys. Each entry
     * must have a non-empty FieldName list.
     */
    private List<Map<String, List<Object>>> filterFieldName(List<Map<String, List<Object>>> customfilterList ,String...keys){
       List<String> list = Arrays.asList(keys);
      return customfilterList.stream().filter(t->list.contains(t.get("FieldName").get(0).toString())).collect(Collectors.toList());
    }
    /**
     * 初始化筛选区，用户点击单位，需要对银行类别、银行账号、币别进行切换
     * @param args
     */
    private void initFilterItem(FilterContainerInitArgs args){
        // Walks the columns once. For each column it sets items and a default from the selection
        // lists and collects one serialized QFilter. The account column must come before the
        // currency column, because accountBankId set there selects the currencies.
        IPageCache pageCache = this.getPageCache();
        List<String> qFilterStrList = new ArrayList<>();
        String accountBankId = null;
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()){
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // The company column is matched by its name field, but the filter is written on
            // company.id.
            if(fieldName.equals("company.name") && this.selectedOrgIdList.size()>0){
                commonFilterColumn.setDefaultValue(selectedOrgIdList.get(0).toString());
                qFilterStrList.add(new QFilter("company.id", "=", selectedOrgIdList.get(0)).toSerializedString());
            }
            //机构类别
            if(fieldName.equals("financialtype.name")){
                // Items are always replaced by the types found for the company. A default is set
                // only when a type is selected.
                commonFilterColumn.setComboItems(existFinancialTypeList);
                if(selectFinancialTypeIdList.size()>0) {
                    commonFilterColumn.setDefaultValue(String.valueOf(selectFinancialTypeIdList.get(0)));
                    qFilterStrList.add(new QFilter("financialtype.id", "=", String.valueOf(selectFinancialTypeIdList.get(0))).toSerializedString());
                }
            }
            //银行类别
            if(fieldName.equals("bank.bank_cate.name")){
                // The bank-category filter is written as "bank.id". That key is the one
                // filterContainerBeforeF7Select reads, even when the value is a bank category.
                List<ComboItem> bankItems = this.initBankItemsList();
                List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                listcomitem.clear();
                commonFilterColumn.setComboItems(bankItems);
                if(commonFilterColumn.getComboItems().size()>0){
                    // When nothing is selected, the first item is written back into
                    // selectedBankIdList. Later calls in the same pass therefore use it as if the
                    // user had chosen it.
                    if(this.selectedBankIdList.size() == 0){
                        this.selectedBankIdList.add(Long.valueOf(commonFilterColumn.getComboItems().get(0).getValue()));
                    }
                    commonFilterColumn.setDefaultValue(this.selectedBankIdList.get(0).toString());
                    qFilterStrList.add(new QFilter("bank.id", "=", Long.valueOf(this.selectedBankIdList.get(0).toString())).toSerializedString());
                }
            }
            //银行账号
            if(fieldName.equals("accountbank.bankaccountnumber")){
                List<ComboItem> acctItems = this.initAcctItemsList();
                List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                listcomitem.clear();
                commonFilterColumn.setComboItems(acctItems);
                if(commonFilterColumn.getComboItems().size() > 0) {
                    // Uses the chosen account, or else the first one listed. If the list is empty,
                    // accountBankId stays null and the currency column gets no items.
                    accountBankId = this.selectedAcctIdList.size()>0 ? this.selectedAcctIdList.get(0).toString() : commonFilterColumn.getComboItems().get(0).getValue();
                    commonFilterColumn.setDefaultValue(accountBankId);
                    qFilterStrList.add(new QFilter("accountbank.id", "=", Long.valueOf(accountBankId)).toSerializedString());
                }
            }
            //币别
            if(fieldName.equals("currency.name")){
                List<ComboItem> currencyItems =  this.initCurrencyItemsList(accountBankId);
                List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                listcomitem.clear();
                // 添加币别
                commonFilterColumn.setComboItems(currencyItems);
                if (commonFilterColumn.getComboItems().size() > 0) {
                    commonFilterColumn.setDefaultValue(this.selectedCurrencyIdList.size()>0?this.selectedCurrencyIdList.get(0).toString():commonFilterColumn.getComboItems().get(0).getValue());
                    // Gives the same id as the default set above, either the selected currency or
                    // the first item. It is parsed as a long for the filter.
                    Object selectedCurrencyId = !(this.selectedCurrencyIdList.isEmpty()) ? this.selectedCurrencyIdList.get(0) : commonFilterColumn.getDefaultValues().get(0);
                    qFilterStrList.add(new QFilter("currency.id", "=", Long.valueOf(selectedCurrencyId.toString())).toSerializedString());
                }
            }
        }
        //日期过滤
        qFilterStrList.add(new QFilter("bizdate",">=",DateUtils.getCurrentDate()).toSerializedString());
        // The list of serialized filters is stored as JSON under "qfilters", and it always ends
        // with bizdate on or after the current date.
        pageCache.put("qfilters", SerializationUtils.toJsonString(qFilterStrList));
    }

    /**
     * 通过所选单位、机构类型计算银行类别项
     */
    protected List<ComboItem> initBankItemsList(){
        // The result depends on the institution type. Bank gives the distinct bank categories of
        // the company's accounts. Third-party payment and finance company give the institutions
        // themselves. Any other type, or no enabled type, gives an empty list.
        List<ComboItem> bankItems = new ArrayList<>();
        List<QFilter> qfiltersAccount = new ArrayList<>();
        List<QFilter> qfilters = new ArrayList<>();
        DynamicObjectCollection finorgTypes=null;
        if(selectFinancialTypeIdList != null && selectFinancialTypeIdList.size() > 0) {
            qfiltersAccount.add(new QFilter("finorgtype","in", selectFinancialTypeIdList));
            // Only enabled types are queried, and only the number of the first row decides the
            // branch below.
            finorgTypes = QueryServiceHelper.query("bd_finorgtype", "id,name,number", (new QFilter("id", "in", selectFinancialTypeIdList)).and(new QFilter("enable", "=", "1")).toArray());
        }
        if(finorgTypes!=null &&finorgTypes.size()>0) {
            String finorgTypeNumber = finorgTypes.get(0).getString("number");
            //选择的机构类别：银行
            if (finorgTypeNumber.equals(FinOrgTypeEnum.BANK.getNumber())) {
                if (this.selectedOrgIdList != null && this.selectedOrgIdList.size() > 0) {
                    qfilters.add(new QFilter("company.id", "in", this.selectedOrgIdList));
                }
                // Limited to accounts with the bank interface enabled, at bank-type institutions,
                // and not virtual. This matches the rules in getAccountBankFilterByOrgId, except
                // that clearing houses are excluded by type here.
                qfilters.add(new QFilter("bank.finorgtype.number", "=", FinOrgTypeEnum.BANK.getNumber()));
                qfilters.add(new QFilter("issetbankinterface", "=", "1"));
                //不包含虚拟账户
                qfilters.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
                //根据银行账户bd_accountbanks 获取银行类别bd_finorginfo
                DynamicObject[] accountBanks = BusinessDataServiceHelper.load("bd_accountbanks", "bank", qfilters.toArray(new QFilter[0]));
                for (int i = 0; i < accountBanks.length; i++) {
                    DynamicObject bank = accountBanks[i].getDynamicObject("bank");
                    if (EmptyUtil.isNoEmpty(bank)) {
                        DynamicObject bankCate = bank.getDynamicObject("bank_cate");
                        if (bankCate != null) {
                            ComboItem item = new ComboItem();
                            item.setCaption(new LocaleString(bankCate.getString("name")));
                            item.setValue(bankCate.getString("id"));
                            // contains keeps one item per bank category, even when many accounts
                            // share it.
                            if (!bankItems.contains(item)) {
                                bankItems.add(item);
                            }
                        }
                    }
                }
            } else if (finorgTypeNumber.equals(FinOrgTypeEnum.TRDPARTPAY.getNumber()) || finorgTypeNumber.equals(FinOrgTypeEnum.FINCOMP.getNumber())) {
                //选择机构类型 第三方支付、财务公司
                DynamicObjectCollection finorgInfos = QueryServiceHelper.query("bd_finorginfo", "name,id", qfiltersAccount.toArray(new QFilter[0]));
                List<Long> finorgInfoIds = finorgInfos.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                List<QFilter> accBankQfilter = new ArrayList<>();
                if (this.selectedOrgIdList != null && this.selectedOrgIdList.size() > 0) {
                    accBankQfilter.add(new QFilter("company.id", "in", this.selectedOrgIdList));
                }
                accBankQfilter.add(new QFilter("bank", "in", finorgInfoIds));
                accBankQfilter.add(new QFilter("issetbankinterface", "=", "1"));
                //不包含虚拟账户
                accBankQfilter.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
                //根据银行账户bd_accountbanks 获取银行类别bd_finorginfo
                DynamicObject[] accBanks = BusinessDataServiceHelper.load("bd_accountbanks", "id,bank", accBankQfilter.toArray(new QFilter[0]));
                if (accBanks != null && accBanks.length > 0) {
                    List<DynamicObject> banks = Arrays.stream(accBanks).map(e -> e.getDynamicObject("bank")).collect(Collectors.toList());
                    if (banks.size() > 0) {
                        for (DynamicObject bank : banks) {
                            ComboItem item = new ComboItem();
                            item.setCaption(new LocaleString(bank.getString("name")));
                            // The institution id is the item value. That is why initAcctItemsList
                            // and initAccountBanks check it against bank.id before falling back to
                            // bank category.
                            item.setValue(String.valueOf(bank.getLong("id")));
                            if (!bankItems.contains(item)) {
                                bankItems.add(item);
                            }
                        }
                    }
                }
            }
        }
        return bankItems;
    }

    /**
     * 通过选择的单位、银行类别计算银行账号
     */
    protected List<ComboItem> initAcctItemsList(){
        // Builds the account combo items from the company filter. When banks are selected, it also
        // filters by them, read either as institution ids or as bank-category ids.
        String selectProperties = "id,name,number,isbycurrency,defaultcurrency,bankaccountnumber,currency,bank,bebank,union_number";
        List<QFilter> qfilters = this.getAccountBankFilterByOrgId(this.selectedOrgIdList);
        // 所选项可能是开户行本身（如第三方支付机构），也可能是银行类别
        if (this.selectedBankIdList != null && this.selectedBankIdList.size() > 0) {
            // Checks how to read the selection. If any account's bank.id is in the list, the
            // values are institutions. If none is, they are bank categories. For example, a
            // third-party payment institution id matches bank.id, while a bank category id finds
            // no account and falls to the else branch.
            DynamicObject accountBankTempDO = TmcDataServiceHelper.loadSingle("bd_accountbanks", selectProperties, new QFilter[]{new QFilter("bank.id", "in", this.selectedBankIdList)});
            if(EmptyUtil.isNoEmpty(accountBankTempDO)){
                qfilters.add(new QFilter("bank.id", "in", this.selectedBankIdList));
            }else{
                qfilters.add(new QFilter("bank.bank_cate.id", "in", this.selectedBankIdList));
            }
        }
        // Only id and account number are needed. Each item shows the account number and holds the
        // account id as its value.
        DynamicObjectCollection accountbankDO = QueryServiceHelper.query("bd_accountbanks","id,bankaccountnumber",qfilters.toArray(new QFilter[0]));
        List<ComboItem> acctItems = new ArrayList<>();
        if(accountbankDO != null && accountbankDO.size()>0){
            for (int i = 0; i < accountbankDO.size(); i++) {
                DynamicObject cashAcct = accountbankDO.get(i);
                if(cashAcct != null){
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(cashAcct.getString("bankaccountnumber")));
                    item.setValue(String.valueOf(cashAcct.getLong("id")));
                    if (!acctItems.contains(item)) {
                        acctItems.add(item);
                    }
                }
            }
        }
        return  acctItems;
    }

    /**
     * 通过银行账号获计算币别
     * @param accountBankId
     */
    protected List<ComboItem> initCurrencyItemsList(String accountBankId){
        // Scans the rows loaded by initAccountBanks, so that method must run first. A null
        // accountBankId matches no row and returns an empty list.
        List<ComboItem> currencyItems = new ArrayList<>();
        for (DynamicObject cashAcct : this.accountBanks) {
            // Every row with this account id is examined, so the account's default currency and
            // its listed currencies can all be added. contains stops the default from being added
            // twice.
            if(accountBankId != null && accountBankId.equals(cashAcct.get("id").toString())){
                Long defaultCurrencyId = cashAcct.getLong("defaultcurrency.id");
                ComboItem defaultItem = new ComboItem();
                // The default currency comes first, so it is the first item that callers pick as
                // the currency default.
                if(EmptyUtil.isNoEmpty(defaultCurrencyId)){
                    defaultItem.setCaption(new LocaleString(cashAcct.getString("defaultcurrency.name")));
                    defaultItem.setValue(String.valueOf(defaultCurrencyId));
                    if (!currencyItems.contains(defaultItem)) {
                        currencyItems.add(defaultItem);
                    }
                }
                Long currencyId = cashAcct.getLong("currency.fbasedataid.id");
                if(EmptyUtil.isNoEmpty(currencyId)){
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(cashAcct.getString("currency.fbasedataid.name")));
                    item.setValue(String.valueOf(currencyId));
                    if (!currencyItems.contains(item)){
                        currencyItems.add(item);
                    }
                }
            }
        }
        return currencyItems;
    }

    /**
     * 初始化对应单位的账户信息
     * @param selectedOrgIdList
     */
    protected void initAccountBanks(List<Object> selectedOrgIdList){
        // Loads the currency rows for the given companies, filtered by bank with the same
        // institution-or-category check as initAcctItemsList. Here the check also skips virtual
        // accounts.
        String selectProperties = "id,name,number,isbycurrency,defaultcurrency,bankaccountnumber,currency,bank";
        List<QFilter> qfilters = this.getAccountBankFilterByOrgId(selectedOrgIdList);
        // 所选项可能是开户行本身（如第三方支付机构），也可能是银行类别
        if (this.selectedBankIdList != null && this.selectedBankIdList.size() > 0) {
            DynamicObject accountBankTempDO = TmcDataServiceHelper.loadSingle("bd_accountbanks", selectProperties, new QFilter[]{new QFilter("bank.id", "in",
                    this.selectedBankIdList).and(VisibleVirtualAcctHelper.notVirtualAcctQf())});
            if(EmptyUtil.isNoEmpty(accountBankTempDO)){
                qfilters.add(new QFilter("bank.id", "in", this.selectedBankIdList));
            }else{
                qfilters.add(new QFilter("bank.bank_cate.id", "in", this.selectedBankIdList));
            }
        }
        // Only id and currency columns are loaded, because the rows are used just to list
        // currencies per account in initCurrencyItemsList.
        this.accountBanks = QueryServiceHelper.query("bd_accountbanks",
                "id,defaultcurrency.id,defaultcurrency.name,currency.fbasedataid.id,currency.fbasedataid.name",
                qfilters.toArray(new QFilter[0]));
    }

    /**
     * Reduces the institution-type column to at most three fixed values, keeping those among the
     * column's current items in a fixed order. It then drops a type when the company has no
     * interface-enabled, non-virtual account of that type.
     */
    private void initFinorgType(FilterContainerInitArgs args) {
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()){
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if(fieldName.startsWith("financialtype.name")){
                List<ComboItem> items = commonFilterColumn.getComboItems();
                Optional<ComboItem> bankItem = items.stream().filter(e -> e.getValue().equals("615763944224700416")).findFirst();
                Optional<ComboItem> trdPartPayItem = items.stream().filter(e -> e.getValue().equals("622211932153277440")).findFirst();
                Optional<ComboItem> finCompItem = items.stream().filter(e -> e.getValue().equals("630840871381746688")).findFirst();
                List<ComboItem> filterItems = new ArrayList<>();
                if (bankItem.isPresent()){
                    filterItems.add(bankItem.get());
                }
                if (trdPartPayItem.isPresent()){
                    filterItems.add(trdPartPayItem.get());
                }
                if (finCompItem.isPresent()){
                    filterItems.add(finCompItem.get());
                }
                ArrayList<QFilter> accountBankFilter = new ArrayList<>(10);
                accountBankFilter.add(new QFilter("bank.finorgtype.number","=", FinOrgTypeEnum.TRDPARTPAY.getNumber()));
                // The company comes from the selection, or else from the favorite still in the
                // cache. If neither is present, the check runs over every company.
                if(selectedOrgIdList !=null && selectedOrgIdList.size()>0){
                    accountBankFilter.add(new QFilter("company.id","in",selectedOrgIdList));
                }else if(getPageCache().get("favorite.name")!=null){
                    long favId=Long.parseLong(getPageCache().get("favorite.name"));
                    DynamicObject fav=TmcDataServiceHelper.loadSingleFromCache(favId,"bei_account_favorite");
                    accountBankFilter.add(new QFilter("company.id","in",fav.getLong("accountbank.company.id")));
                }
                accountBankFilter.add(new QFilter("issetbankinterface","=","1"));
                //不包含虚拟账户
                accountBankFilter.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
                // When no third-party payment account is found, the second fixed value is removed
                // from the list.
                DynamicObjectCollection trdpartpayBanks = QueryServiceHelper.query("bd_accountbanks", "id", accountBankFilter.toArray(new QFilter[0]));
                if (trdpartpayBanks == null || trdpartpayBanks.size() == 0) {
                    filterItems = filterItems.stream().filter(e->!e.getValue().equals("622211932153277440")).collect(Collectors.toList());
                }

                // Removes the third-party payment type condition, which is the first element, and
                // adds the finance company one. The company, interface and virtual-account
                // conditions are reused, so the list order must stay as built.
                accountBankFilter.remove(0);
                accountBankFilter.add(new QFilter("bank.finorgtype.number","=",FinOrgTypeEnum.FINCOMP.getNumber()));
                DynamicObjectCollection fincompBanks = QueryServiceHelper.query("bd_accountbanks", "id", accountBankFilter.toArray(new QFilter[0]));
                if(fincompBanks==null || fincompBanks.size() == 0){
                    filterItems = filterItems.stream().filter(e->!e.getValue().equals("630840871381746688")).collect(Collectors.toList());
                }

                // Defaults the type to the first remaining item when nothing is selected yet. The
                // favorite branch in filterContainerInit may replace it.
                if (selectFinancialTypeIdList.size() == 0){
                    selectFinancialTypeIdList.add(Long.valueOf(filterItems.get(0).getValue()));
                }
                existFinancialTypeList = filterItems;
            }
        }
    }

    /**
     * 缓存所选的第一个单位
     * @param args
     */
    protected void cacheFirstSelectedOrg(FilterContainerInitArgs args){
        // The "isPageOpen" flag limits this to the first initialization. Later calls from
        // filterSearchClickEvent keep the user's company.
        if(this.getPageCache().get("isPageOpen") == null){
            this.getPageCache().put("isPageOpen", "true");
            String firstOrgId = null;
            // On a normal open, the login org is used if it appears in the company combo items.
            // Otherwise the column's first default value is used, and if there is none, its first
            // item. When the form is opened with "setDefaultFilters", the company comes from the
            // "company.name" custom parameter.
            if(this.isDefaultOpen()){
                for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()){
                    CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                    String fieldName = commonFilterColumn.getFieldName();
                    if(fieldName.startsWith("company.name")) {
                        List<ComboItem> orgItems = commonFilterColumn.getComboItems();
                        if (orgItems != null && orgItems.size() > 0) {
                            String loginOrg = String.valueOf(RequestContext.get().getOrgId());
                            for (int i = 0; i < orgItems.size(); i++) {
                                ComboItem item = orgItems.get(i);
                                if (item.getValue().equals(loginOrg)) {
                                    firstOrgId = loginOrg;
                                    break;
                                }
                            }
                            if (firstOrgId == null) {
                                List<Object> defaultVals = commonFilterColumn.getDefaultValues();
                                if (defaultVals != null && defaultVals.size() > 0) {
                                    firstOrgId = (String) defaultVals.get(0);
                                } else {
                                    firstOrgId = orgItems.get(0).getValue();
                                }
                            }
                        }
                    }
                }
            }else{
                firstOrgId = this.getView().getFormShowParameter().getCustomParam("company.name").toString();
            }
            // With no company found, the existing selection is left as it is, and null is cached
            // under "company.name".
            if (firstOrgId != null) {
                this.selectedOrgIdList.clear();
            }
            if (firstOrgId != null) {
                this.selectedOrgIdList.add(Long.valueOf(firstOrgId));
            }
            this.cacheSelectedOrgIdList(this.selectedOrgIdList);
            this.getPageCache().put("company.name", firstOrgId);
        }
    }
    /**
     * 是否默认打开
     * @return
     */
    protected boolean isDefaultOpen(){
        FormShowParameter parameters = this.getView().getFormShowParameter();
        // Treated as a default open when the caller did not pass "setDefaultFilters".
        return parameters.getCustomParam("setDefaultFilters") == null ;
    }
    /**
     * 缓存所选单位列表
     * @param selectedOrgIdList
     */
    private void cacheSelectedOrgIdList(List<Object> selectedOrgIdList) {
        // Stores the list as JSON under "selectedOrgIdList". A null list stores null.
        if (selectedOrgIdList != null) {
            this.getPageCache().put("selectedOrgIdList", SerializationUtils.toJsonString(selectedOrgIdList));
        }else{
            this.getPageCache().put("selectedOrgIdList", null);
        }
    }

    /**
     * 点击新增执行后续操作
     * 获取账户，币别，设置默认值
     * @param e
     */
    public void afterCreateNewData(EventObject e){
        Long loginOrg = RequestContext.get().getOrgId();
        // The login org is added to whatever selection already exists. initAccountBanks must run
        // before initCurrencyItemsList reads accountBanks.
        this.selectedOrgIdList.add(loginOrg);
        // 根据当前单位，初始化可选银取账户列表
        this.initAccountBanks(this.selectedOrgIdList);
        List<ComboItem> acctItems = this.initAcctItemsList();
        if(acctItems.size()>0){
            List<ComboItem> currencyItems = this.initCurrencyItemsList((acctItems.get(0).getValue()));
            // 设置默认币别
            if(currencyItems.size()>0) {
                this.getModel().setValue("currency", Long.valueOf(currencyItems.get(0).getValue()));
            }
        }
    }

    /**
     * 筛选区F7选择前，按所选单位、银行类别、机构类型过滤可选数据
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args)
    {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        IPageCache pageCache = getPageCache();
        // Reads the values cached from the last filter build. "company.id" must be present,
        // because it is parsed as a long in both branches.
        String orgId = pageCache.get("company.id");
        String bankId = pageCache.get("bank.id");
        List<QFilter> qfilters = args.getQfilters();
        if ("accountbank.id".equals(fieldName))
        {
            // The account lookup gets the same rules as the account combo: the cached company, no
            // clearing houses, interface enabled, not virtual.
            qfilters.addAll(this.getAccountBankFilterByOrgId(Collections.singletonList(Long.valueOf(orgId))));
            if (StringUtils.isNotBlank(bankId))
            {
                List<Long> bankIds = Collections.singletonList(Long.parseLong(bankId));
                // Same institution-or-category check as initAcctItemsList, applied to the single
                // cached bank value.
                DynamicObject accountBankTempDO = TmcDataServiceHelper.loadSingle("bd_accountbanks", "id", new QFilter[]{new QFilter("bank.id", "in", bankIds)});
                if(EmptyUtil.isNoEmpty(accountBankTempDO)){
                    qfilters.add(new QFilter("bank.id", "in", bankIds));
                }else{
                    qfilters.add(new QFilter("bank.bank_cate.id", "in", bankIds));
                }
            }
        } else if ("bank.bank_cate.id".equals(fieldName))
        {
            // "selectFinancialTypeId" is cached only by filterSearchClickEvent. Before any click,
            // the else branch limits the list to bank categories.
            String selectFinancialTypeId = this.getPageCache().get("selectFinancialTypeId");
            if(selectFinancialTypeId != null){
                DynamicObjectCollection finorgtype = QueryServiceHelper.query("bd_finorgtype", "id,number", new QFilter("id", "=", Long.valueOf(selectFinancialTypeId)).toArray());
                if(finorgtype!=null && finorgtype.size()>0 ){
                    String finorgTypeNumber = finorgtype.get(0).getString("number");
                    if(finorgTypeNumber.equals(FinOrgTypeEnum.BANK.getNumber())){
                        List<QFilter> bankFilters = this.getAccountBankFilterByOrgId(Collections.singletonList(Long.valueOf(orgId)));
                        bankFilters.add(QFilter.isNotNull("bank"));
                        // Lists the bank categories of the company's accounts that have a bank.
                        // The lookup is then limited to those ids.
                        List<Long> cateIds = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", "bank", bankFilters.toArray(new QFilter[0])).values().stream().filter(t->EmptyUtil.isNoEmpty(t.getDynamicObject("bank"))).map(t->t.getDynamicObject("bank.bank_cate")).filter(EmptyUtil::isNoEmpty).map(t->t.getLong("id")).collect(Collectors.toList());
                        qfilters.add(new QFilter("id","in",cateIds));
                    }else if (finorgTypeNumber.equals(FinOrgTypeEnum.TRDPARTPAY.getNumber()) || finorgTypeNumber.equals(FinOrgTypeEnum.FINCOMP.getNumber())){
                        // For third-party payment or finance company types, the lookup switches to
                        // the institution entity. It lists only institutions of the chosen type
                        // that hold an interface-enabled, non-virtual account of the selected
                        // companies.
                        args.setRefEntityId("bd_finorginfo");
                        //选择机构类型 第三方支付、财务公司
                        List<QFilter> qfiltersAccount = new ArrayList<>(10);
                        qfiltersAccount.add(new QFilter("finorgtype","=", Long.valueOf(selectFinancialTypeId)));
                        DynamicObjectCollection finorgInfos = QueryServiceHelper.query("bd_finorginfo", "name,id", qfiltersAccount.toArray(new QFilter[0]));
                        List<Long> finorgInfoIds = finorgInfos.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                        List<QFilter> accBankQfilter = new ArrayList<>();
                        if(this.selectedOrgIdList != null && this.selectedOrgIdList.size() > 0){
                            accBankQfilter.add(new QFilter("company.id","in",this.selectedOrgIdList));
                        }
                        accBankQfilter.add(new QFilter("bank","in", finorgInfoIds));
                        accBankQfilter.add(new QFilter("issetbankinterface","=","1"));
                        accBankQfilter.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
                        DynamicObjectCollection accBanks = QueryServiceHelper.query("bd_accountbanks", "id,bank.id", accBankQfilter.toArray(new QFilter[0]));
                        List<Long> cateIds = accBanks.stream().map(e->e.getLong("bank.id")).collect(Collectors.toList());
                        qfilters.add(new QFilter("id","in",cateIds));
                    }
                }
            }else{
                List<QFilter> bankFilters = this.getAccountBankFilterByOrgId(Collections.singletonList(Long.valueOf(orgId)));
                bankFilters.add(QFilter.isNotNull("bank"));
                List<Long> cateIds = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", "bank", bankFilters.toArray(new QFilter[0])).values().stream().filter(t->EmptyUtil.isNoEmpty(t.getDynamicObject("bank"))).map(t->t.getDynamicObject("bank.bank_cate")).filter(EmptyUtil::isNoEmpty).map(t->t.getLong("id")).collect(Collectors.toList());
                qfilters.add(new QFilter("id","in",cateIds));
            }
        }
    }

    /**
     * Base account filter shared by the combo lists and lookups. It limits by company when ids are
     * given, excludes clearing houses, requires the bank interface and skips virtual accounts. A
     * new mutable list is returned each time, so callers can add conditions.
     */
    private List<QFilter> getAccountBankFilterByOrgId(List<Object> orgIds){
        List<QFilter> qfilters = new ArrayList<>(10);
        if(!EmptyUtil.isEmpty(orgIds)){
            qfilters.add(new QFilter("company.id","in",orgIds));
        }
        qfilters.add(new QFilter("bank.finorgtype.number", "!=", FinOrgTypeEnum.CLEARINGHOUSE.getNumber()));
        qfilters.add(new QFilter("issetbankinterface","=","1"));
        //不包含虚拟账户
        qfilters.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
        return qfilters;
    }

	/**
	 * Same entity name that the queries above write out as a literal.
	 */
	public static final String ENTITY_FINORGINFO = "bd_finorginfo";
}
