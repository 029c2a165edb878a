/*
 * Drives the filter panel of a bank balance check list. It keeps the organisation, financial
 * institution type, bank (or bank category) and account filters consistent with one another, and
 * stores the resulting query filters in the page cache as serialized strings under "qfilters"
 * before refreshing the page. On first open, filterContainerInit seeds default values. On each
 * search, filterSearchClickEvent rebuilds the filters from the user's choices. Both paths call
 * initAccountFinOrg before setCommonFilter, because the combo items and the bank filter property
 * depend on accountBankList and isFinOrgInfo. filterContainerBeforeF7Select later reads the cached
 * filters and the cached isFinOrgInfo flag to limit lookup dialogs.
 */
package kd.tmc.bei.formplugin.balance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.dync.AbstractTmcDyncListPlugin;

public abstract class BalanceCheckViewList extends AbstractTmcDyncListPlugin {
    /**
     * Overwritten from the filter values on every setCommonFilter call; initBankItemsList and
     * initAcctItemsList read them afterwards.
     */
    protected List<Long> selectedOrgIdList = new ArrayList<>(10);
    /**
     * Only the first element is used to narrow combo items, so a multi-selection behaves like a
     * selection of its first type.
     */
    protected List<Long> selectFinancialTypeIdList = new ArrayList<>(10);
    /**
     * Holds bank ids when isFinOrgInfo is true, otherwise bank category ids, matching the property
     * chosen in setCommonFilter.
     */
    protected List<Long> selectedBankIdList = new ArrayList<>(10);
    /**
     * Accounts of the selected organisations, loaded by initAccountFinOrg and sorted by financial
     * institution type number; null until that method first runs.
     */
    protected List<DynamicObject> accountBankList;
    /**
     * True when the chosen financial institution type is not the BANK type, so banks are listed
     * individually instead of by category. It is also copied into the page cache so later requests
     * can read it.
     */
    protected boolean isFinOrgInfo;
    /**
     * Captured in filterContainerInit; setCommonFilter iterates its common filter columns, so a
     * search before initialisation has no columns to update.
     */
    protected FilterContainerInitArgs initArgs;
    /**
     * Page cache key whose presence marks that the one-time default setup has already run for this
     * page.
     */
    private static final String OPEN_FLAG = "isPageOpen";
    private static final String FINORGTYPE_NAME_FILTER = "financialtype.name";

    /**
     * Page cache key holding the isFinOrgInfo flag as "true" or "false".
     */
    private static final String CACHE_FINORGTYPE = "financialtype";

    @Override
    public void filterContainerInit(final FilterContainerInitEvent event) {
        super.filterContainerInit(event);
        // An explicit iterator is used so columns can be removed while walking the list without a
        // concurrent modification error.
        Iterator<FilterColumn> columnIterator = event.getCommonFilterColumns().iterator();
        while (columnIterator.hasNext()) {
            String fieldName = columnIterator.next().getFieldName();
            if (FINORGTYPE_NAME_FILTER.equals(fieldName)) {
                columnIterator.remove();
            }
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(event);
        this.initArgs = args;
        IPageCache pageCache = this.getPageCache();
        // Later calls skip this block, so defaults and the initial bizdate filter are built only
        // when the page first opens.
        if (EmptyUtil.isEmpty(pageCache.get(OPEN_FLAG))) {
            super.filterContainerInit(this.initArgs);
            pageCache.put(OPEN_FLAG, Boolean.TRUE.toString());
            List<QFilter> qFilterStrList = new ArrayList<>(10);
            for (FilterColumn filterColumn : event.getCommonFilterColumns()) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                if ("bizdate".equals(fieldName)) {
                    qFilterStrList.add(new QFilter("bizdate", ">=", DateUtils.getCurrentDate()));
                }
            }

            // Keys are filter field names such as "company.id"; if two columns share a field name,
            // the first column's defaults win.
            final Map<String, List<Object>> filterMap = event.getCommonFilterColumns().stream()
                    .filter(t -> EmptyUtil.isNoEmpty(t.getFilterColumns())).collect(Collectors
                            .toMap(FilterColumn::getFilterFieldName, FilterColumn::getDefaultValues,
                                    (p, q) -> p));
            if (!EmptyUtil.isEmpty(event.getFastFilterColumns())) {
                // Drops the first fast-filter column before the page is shown.
                event.getFastFilterColumns().remove(0);
            }
            List<Long> orgList = filterValueToLongList(filterMap.get("company.id"));
            // Replaces any default financial institution type with one derived from the accounts
            // of the default organisations, which also sets isFinOrgInfo.
            filterMap.put("bank.finorgtype.id",
                    initAccountFinOrg(orgList, filterValueToLongList(filterMap.get("bank.finorgtype.id"))));
            qFilterStrList.addAll(setCommonFilter(filterMap));

            List<String> stringList = qFilterStrList.stream()
                    .map(QFilter::toSerializedString)
                    .collect(Collectors.toList());
            // Stored as a JSON list of serialized QFilter strings so later requests can rebuild
            // them from the page cache.
            pageCache.put("qfilters", SerializationUtils.toJsonString(stringList));
            this.fillPageData();
        }
    }

    /**
     * Rebuilds the cached filter list from a search click. It keeps bizdate conditions from the
     * submitted filters, turns the custom filter values into a field-to-values map, recalculates
     * the financial institution type, and clears selections below the changed column. It then adds
     * one account-number condition per fast filter entry.
     */
    public void filterSearchClickEvent(SearchClickEvent event) {
        List<QFilter> qFilterList = new ArrayList<>(16);
        for (QFilter qFilter : event.getFilterParameter().getQFilters()) {
            // Only bizdate conditions are carried over directly. All other common filters are
            // rebuilt below from the raw values.
            this.addFilterWithNest("bizdate", qFilter, qFilterList);
        }

        Map<String, List<Map<String, List<Object>>>> filtervalue = event.getFilterValues();
        List<Map<String, List<Object>>> customfilterList = filtervalue.get("customfilter");
        List<Map<String, List<Object>>> fastfilter = filtervalue.get("fastfilter");
        Map<String, List<Object>> customfilterMap = new HashMap<>(16);
        if (customfilterList != null) {
            for (Map<String, List<Object>> map : customfilterList) {
                // Skips entries whose value list holds a single empty-looking string, so they
                // leave no key in the map.
                if (map.get("Value").size() == 1 && StringUtils.equals("", map.get("Value").get(0).toString())) {
                    continue;
                }

                customfilterMap.put(map.get("FieldName").get(0).toString(), map.get("Value"));
            }
        }

        // The user's type choice is re-derived. The first selected type is kept only if some
        // account of the selected organisations has it; with no selection, the type of the first
        // account in sorted order is used.
        customfilterMap.put("bank.finorgtype.id",
                initAccountFinOrg(filterValueToLongList(customfilterMap.get("company.id")), filterValueToLongList(customfilterMap.get("bank.finorgtype.id"))));
        if (event.getCurrentCommonFilter() != null) {
            String clickFieldName = event.getCurrentCommonFilter().get("FieldName").get(0).toString();
            // Deliberate fall-through. For example, changing company.id or the financial
            // institution type clears both the bank category and the account, while changing only
            // the bank category clears just the account.
            switch (clickFieldName) {
                case "company.id":
                case "bank.finorgtype.id":
                    customfilterMap.put("bank.bank_cate.id", null);
                case "bank.bank_cate.id":
                    customfilterMap.put("accountbank.id", null);
                    break;
                default:
                    break;
            }
        }
        // The event's custom filter values are replaced with an empty list after they have been
        // read into customfilterMap.
        filtervalue.put("customfilter", new ArrayList<>());
        qFilterList.addAll(setCommonFilter(customfilterMap));

        // 快速过滤条件
        if (!EmptyUtil.isEmpty(fastfilter)) {
            for (Map<String, List<Object>> map : fastfilter) {
                List<Object> values = map.get("Value");
                if (null != values && values.size() > 0) {
                    // Each non-empty fast filter entry adds its own "in" condition on the bank
                    // account number.
                    qFilterList.add(new QFilter("accountbank.bankaccountnumber", "in", values));
                }
            }
        }

        List<String> qFilterStrList = qFilterList.stream()
                .map(QFilter::toSerializedString)
                .collect(Collectors.toList());
        this.getPageCache().put("qfilters", SerializationUtils.toJsonString(qFilterStrList));
        this.fillPageData();
    }

    protected String getEntityName() {
        return "bei_bankbalance_checkview";
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> qfilters = args.getQfilters();
        List<QFilter> cacheFilter = this.getQFilterFromPagCache();
        if (null != cacheFilter) {
            Map<String, QFilter> filterMap = cacheFilter.stream().collect(Collectors.toMap(QFilter::getProperty, Function.identity(), (p, q) -> p));

            QFilter orgFilter = filterMap.get("company.id");
            QFilter finTypeFilter = filterMap.get("bank.finorgtype.id");
            QFilter bankCateFilter = filterMap.get("bank.bank_cate.id");
            QFilter bankFilter = filterMap.get("bank.id");
            // A missing organisation or type filter means no restriction when loading accounts
            // below.
            List<Long> selectOrgs = Objects.nonNull(orgFilter) ? (List<Long>) orgFilter.getValue() : Collections.emptyList();
            List<Long> selectFinType = Objects.nonNull(finTypeFilter) ? (List<Long>) finTypeFilter.getValue() : Collections.emptyList();
            IPageCache pageCache = this.getPageCache();
            // Reads the flag that initAccountFinOrg stored; an absent entry parses as false.
            boolean isFinOrg = Boolean.parseBoolean(pageCache.get(CACHE_FINORGTYPE));
            if ("bank.bank_cate.id".equals(fieldName)) {
                // When the type is not BANK, the lookup lists financial institutions
                // (bd_finorginfo) by bank.id; otherwise it lists bank categories by
                // bank.bank_cate.id.
                String selectField = isFinOrg ? "bank.id" : "bank.bank_cate.id";
                if (isFinOrg) {
                    args.setRefEntityId("bd_finorginfo");
                }
                // Offers only banks or categories that appear on at least one account of the
                // selected organisations and types, dropping empty ids.
                Set<Long> cateIds = this.getAccountBankList(selectOrgs, selectFinType, null).stream()
                        .map(t -> t.getLong(selectField)).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
                qfilters.add(new QFilter("id", "in", cateIds));
            } else if ("accountbank.id".equals(fieldName)) {
                // The account lookup reuses the organisation, category and bank filters from the
                // cache, so only accounts matching the current selection appear.
                if (Objects.nonNull(orgFilter)) {
                    qfilters.add(orgFilter);
                }
                if (Objects.nonNull(bankCateFilter)) {
                    qfilters.add(bankCateFilter);
                }
                if (Objects.nonNull(bankFilter)) {
                    qfilters.add(bankFilter);
                }
            }
        }
    }

    /**
     * Converts raw filter values to longs, treating a null list as empty. For example, ["101",
     * "102"] becomes [101, 102]. A non-numeric value makes Long.parseLong throw.
     */
    protected List<Long> filterValueToLongList(List<Object> objectList) {
        return Optional.ofNullable(objectList).orElseGet(Collections::emptyList).stream().filter(StringUtils::isNotBlank)
                .map(t -> Long.parseLong(t.toString()))
                .collect(Collectors.toList());
    }

    /**
     * One combo item per financial institution type present in accountBankList. Duplicates are
     * removed by ComboItem equality, and the order follows the type number sort of the list.
     */
    private List<ComboItem> initFinOrgTypeItemsList() {
        return accountBankList.stream().map(t -> new ComboItem(new LocaleString(t.getString("bank.finorgtype.name"))
                , t.getString("bank.finorgtype.id"))).distinct().collect(Collectors.toList());
    }

    /**
     * Builds the bank or bank category options for the first selected type. Captions and values
     * come from the category when isFinOrgInfo is false, otherwise from the bank itself. With no
     * type selected, it returns a single localized placeholder item.
     */
    private List<ComboItem> initBankItemsList() {
        List<ComboItem> acctItems = new ArrayList<>();
        if (EmptyUtil.isNoEmpty(selectFinancialTypeIdList)) {
            long finOrgTypeId = selectFinancialTypeIdList.get(0);
            List<DynamicObject> accountBanks = accountBankList.stream()
                    .filter(t -> t.getLong("bank.finorgtype.id") == finOrgTypeId)
                    .collect(Collectors.toList());
            for (DynamicObject cashAcct : accountBanks) {
                ComboItem item = new ComboItem();
                if (!isFinOrgInfo) {
                    item.setCaption(new LocaleString(cashAcct.getString("bank.bank_cate.name")));
                    item.setValue(cashAcct.getString("bank.bank_cate.id"));
                } else {
                    item.setCaption(new LocaleString(cashAcct.getString("bank.name")));
                    item.setValue(cashAcct.getString("bank.id"));
                }
                // Accounts often share a bank or category, so items already present by ComboItem
                // equality are skipped.
                if (!acctItems.contains(item)) {
                    acctItems.add(item);
                }
            }
        } else {
            acctItems.add(new ComboItem(
                    new LocaleString(ResManager.loadKDString("不限", "TmcTradeFilterPlugin_0", "tmc-fbp-formplugin")), ""));
        }
        return acctItems;
    }

    /**
     * Lists account numbers, with the account id as the value, for accounts of the first selected
     * type. Accounts are narrowed to the selected banks or categories when some are chosen.
     * Returns an empty list with no type selected, and a single placeholder when no account
     * matches.
     */
    private List<ComboItem> initAcctItemsList() {
        List<ComboItem> acctItems = new ArrayList<>();
        if (EmptyUtil.isEmpty(selectFinancialTypeIdList)) {
            return acctItems;
        }

        long finOrgTypeId = selectFinancialTypeIdList.get(0);
        List<DynamicObject> accountBanks = accountBankList.stream()
                .filter(t -> t.getLong("bank.finorgtype.id") == finOrgTypeId)
                .collect(Collectors.toList());

        if (!selectedBankIdList.isEmpty()) {
            // Compares against the same property setCommonFilter used for selectedBankIdList, so
            // ids of the two kinds are never mixed.
            String fieldFilter = isFinOrgInfo ? "bank.id" : "bank.bank_cate.id";
            accountBanks = accountBanks.stream().filter(t -> selectedBankIdList.contains(t.getLong(fieldFilter)))
                    .collect(Collectors.toList());
        }

        if (EmptyUtil.isNoEmpty(accountBanks)) {
            for (DynamicObject cashAcct : accountBanks) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(cashAcct.getString("bankaccountnumber")));
                item.setValue(cashAcct.getString("id"));
                acctItems.add(item);
            }
        } else {
            acctItems.add(new ComboItem(
                    new LocaleString(ResManager.loadKDString("不限", "TmcTradeFilterPlugin_0", "tmc-fbp-formplugin")), ""));
        }

        return acctItems;
    }

    /**
     * Returns true when no type is given, or when the first given type id equals the id of the
     * bd_finorgtype record whose number is the BANK enum number.
     */
    private boolean isFinOrgBank(List<Long> finOrgIdList) {
        boolean isBank = true;
        if (EmptyUtil.isNoEmpty(finOrgIdList)) {
            DynamicObject bankObj = QueryServiceHelper.queryOne("bd_finorgtype", "id",
                    new QFilter[]{new QFilter("number", "=", FinOrgTypeEnum.BANK.getNumber())});
            isBank = bankObj.getLong("id") == finOrgIdList.get(0);
        }

        return isBank;
    }

    /**
     * Loads the accounts from bd_accountbanks through the business data cache, applying only the
     * non-empty id lists and always excluding virtual accounts. The parameters shadow the fields
     * of the same names.
     */
    protected List<DynamicObject> getAccountBankList(List<Long> selectedOrgIdList, List<Long> selectFinancialTypeIdList, List<Long> selectedBankIdList) {
        String selectProperties = "id,name,number,defaultcurrency.id,bankaccountnumber,"
                + "defaultcurrency.name,currency.fbasedataid.*,bank,bank.bank_cate,bank.finorgtype";
        List<QFilter> qfilters = new ArrayList<>();
        if (EmptyUtil.isNoEmpty(selectedOrgIdList)) {
            qfilters.add(new QFilter("company.id", "in", selectedOrgIdList));
        }

        if (EmptyUtil.isNoEmpty(selectFinancialTypeIdList)) {
            qfilters.add(new QFilter("bank.finorgtype.id", "in", selectFinancialTypeIdList));
        }
        if (EmptyUtil.isNoEmpty(selectedBankIdList)) {
            // For the BANK type, the selected ids are bank categories; for other types they are
            // individual institutions.
            if (isFinOrgBank(selectFinancialTypeIdList)) {
                qfilters.add(new QFilter("bank.bank_cate.id", "in", selectedBankIdList));
            } else {
                qfilters.add(new QFilter("bank.id", "in", selectedBankIdList));
            }
        }
        qfilters.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
        List<DynamicObject> list = new ArrayList<>(BusinessDataServiceHelper
                .loadFromCache("bd_accountbanks", selectProperties, qfilters.toArray(new QFilter[0])).values());
        // Accounts without a financial institution type are dropped, so the later
        // getLong("bank.finorgtype.id") comparisons and the sort below always have a type to read.
        list = list.stream().filter(t -> EmptyUtil.isNoEmpty(t.get("bank.finorgtype"))).collect(Collectors.toList());
        list.sort(Comparator.comparing(t -> t.getString("bank.finorgtype.number")));
        return list;
    }

    /**
     * Chooses the effective financial institution type from accountBankList and sets isFinOrgInfo
     * to match. It returns a one-element list holding the type id as a string, or an empty list
     * when no account qualifies.
     */
    protected List<Object> getSelectedFinOrg(List<Long> selectFinTypeList) {
        if (accountBankList.isEmpty()) {
            isFinOrgInfo = false;
            return Collections.emptyList();
        } else {
            DynamicObject account = null;
            if (EmptyUtil.isNoEmpty(selectFinTypeList)) {
                // Only the first requested type is considered. If no account has that type, the
                // result is empty and isFinOrgInfo is reset to false.
                long finOrgTypeId = selectFinTypeList.get(0);
                List<DynamicObject> accountBanks = accountBankList.stream()
                        .filter(t -> t.getLong("bank.finorgtype.id") == finOrgTypeId)
                        .collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(accountBanks)) {
                    account = accountBanks.get(0);
                }
            } else {
                // With no requested type, the first account wins; because the list is sorted by
                // type number, this is the type with the lowest number.
                account = accountBankList.get(0);
            }
            if (null != account) {
                DynamicObject bankObj = QueryServiceHelper.queryOne("bd_finorgtype", "id",
                        new QFilter[]{new QFilter("number", "=", FinOrgTypeEnum.BANK.getNumber())});
                // True exactly when the chosen account's type differs from the BANK type.
                isFinOrgInfo = bankObj.getLong("id") != account.getLong("bank.finorgtype.id");
                return Collections.singletonList(account.getString("bank.finorgtype.id"));
            } else {
                isFinOrgInfo = false;
                return Collections.emptyList();
            }
        }
    }

    /**
     * Must run before setCommonFilter. It reloads accountBankList for the given organisations
     * across all types, then picks the type and records isFinOrgInfo in the page cache for later
     * lookups.
     */
    protected List<Object> initAccountFinOrg(List<Long> selectedOrgIdList, List<Long> selectFinTypeList) {
        accountBankList = getAccountBankList(selectedOrgIdList, null, null);
        List<Object> selectedFinOrg = getSelectedFinOrg(selectFinTypeList);
        IPageCache pageCache = this.getPageCache();
        pageCache.put(CACHE_FINORGTYPE, Boolean.valueOf(isFinOrgInfo).toString());
        return selectedFinOrg;
    }

    /**
     * Stores the selections in the fields, rebuilds the combo items of each common filter column,
     * sets each column's shown default values, and returns one "in" filter per selected field. It
     * depends on initArgs, accountBankList and isFinOrgInfo already being set.
     */
    protected List<QFilter> setCommonFilter(Map<String, List<Object>> customfilterMap) {
        List<QFilter> qFilterList = new ArrayList<>(16);
        String fieldName;

        this.selectedOrgIdList = filterValueToLongList(customfilterMap.get("company.id"));
        this.selectFinancialTypeIdList = filterValueToLongList(customfilterMap.get("bank.finorgtype.id"));
        this.selectedBankIdList = filterValueToLongList(customfilterMap.get("bank.bank_cate.id"));

        List<ComboItem> finOrgTypeItems = this.initFinOrgTypeItemsList();
        List<ComboItem> bankCateItems = this.initBankItemsList();
        List<ComboItem> bankNumberItems = this.initAcctItemsList();
        for (FilterColumn filterColumn : this.initArgs.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            fieldName = commonFilterColumn.getFieldName();
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            switch (fieldName) {
                case "company.name":
                    if (!EmptyUtil.isEmpty(customfilterMap.get("company.id"))) {
                        commonFilterColumn.setDefaultValues(customfilterMap.get("company.id"));
                    } else {
                        commonFilterColumn.setDefaultValues(new ArrayList<>());
                    }
                    if (!EmptyUtil.isEmpty(commonFilterColumn.getDefaultValues())) {
                        List<Object> listObj = commonFilterColumn.getDefaultValues();
                        List<Long> listLong = listObj.stream()
                                .map(o -> o == null ? 0L : Long.parseLong(o.toString())).collect(Collectors.toList());
                        qFilterList.add(new QFilter("company.id", "in", listLong));
                    }
                    break;
                case "bank.finorgtype.name":
                    // Options are cleared and replaced with the types present among the loaded
                    // accounts, so a type without accounts cannot be picked.
                    listcomitem.clear();
                    commonFilterColumn.setComboItems(finOrgTypeItems);
                    if (!EmptyUtil.isEmpty(customfilterMap.get("bank.finorgtype.id"))) {
                        commonFilterColumn.setDefaultValues(customfilterMap.get("bank.finorgtype.id"));
                    } else {
                        commonFilterColumn.setDefaultValues(new ArrayList<>());
                    }
                    if (!EmptyUtil.isEmpty(commonFilterColumn.getDefaultValues())) {
                      List<Object> listObj = commonFilterColumn.getDefaultValues();
                      List<Long> listLong = listObj.stream()
                        .map(o -> o == null ? 0L : Long.parseLong(o.toString())).collect(Collectors.toList());
                      qFilterList.add(new QFilter("bank.finorgtype.id", "in", listLong));
                    }
                    break;
                case "bank.bank_cate.name":
                    listcomitem.clear();
                    commonFilterColumn.setComboItems(bankCateItems);
                    if (EmptyUtil.isEmpty(customfilterMap.get("bank.bank_cate.id"))) {
                        // A required column with options defaults to the first option; otherwise
                        // it shows an unselected placeholder value.
                        if (commonFilterColumn.isMustInput() && bankCateItems.size() > 0) {
                            commonFilterColumn.setDefaultValues(new Object[]{bankCateItems.get(0).getValue()});
                        } else {
                            commonFilterColumn.setDefaultValues(new Object[]{""});
                        }
                    } else {
                        commonFilterColumn.setDefaultValues(customfilterMap.get("bank.bank_cate.id"));
                    }
                    // Only the first default value is tested. Blank entries are then filtered out
                    // before parsing, and no filter is added if none remain.
                    if (!EmptyUtil.isEmpty(commonFilterColumn.getDefaultValues().get(0))) {
                        List<Object> listObj = commonFilterColumn.getDefaultValues();
                        List<Long> listLong = listObj.stream().filter(EmptyUtil::isNoEmpty)
                                .map(o -> Long.parseLong(o.toString())).collect(Collectors.toList());
                        if (EmptyUtil.isNoEmpty(listLong)) {
                            // The filter property follows isFinOrgInfo, which is why
                            // getAllMatchAccount and the lookup handler accept both bank.id and
                            // bank.bank_cate.id.
                            String filterBank = isFinOrgInfo ? "bank.id" : "bank.bank_cate.id";
                            qFilterList.add(new QFilter(filterBank, "in", listLong));
                        }
                    }
                    break;
                case "accountbank.bankaccountnumber":
                    listcomitem.clear();
                    commonFilterColumn.setComboItems(bankNumberItems);
                    if (EmptyUtil.isEmpty(customfilterMap.get("accountbank.id"))) {
                        if (commonFilterColumn.isMustInput() && bankNumberItems.size() > 0) {
                            commonFilterColumn.setDefaultValues(new Object[]{bankNumberItems.get(0).getValue()});
                        } else {
                            commonFilterColumn.setDefaultValues(new Object[]{""});
                        }
                    } else {
                        commonFilterColumn.setDefaultValues(customfilterMap.get("accountbank.id"));
                    }
                    // Unlike the bank column, entries here are not filtered for blanks before
                    // parsing; nulls map to 0.
                    if (!EmptyUtil.isEmpty(commonFilterColumn.getDefaultValues().get(0))) {
                        List<Object> listObj = commonFilterColumn.getDefaultValues();
                        List<Long> listLong = listObj.stream()
                                .map(o -> o == null ? 0L : Long.parseLong(o.toString())).collect(Collectors.toList());
                        qFilterList.add(new QFilter("accountbank.id", "in", listLong));
                    }
                    break;
                case "bizdate":
                    // Only restores the displayed dates. The bizdate query filter comes from the
                    // initial setup or from addFilterWithNest.
                    commonFilterColumn.setDefaultValues(customfilterMap.get("bizdate"));
                    break;
                default:
                    break;
            }
        }
        return qFilterList;
    }

    /**
     * Translates the cached list filters into filters on bd_accountbanks and returns the ids of
     * every matching account. Properties other than those listed, such as bizdate, are ignored.
     */
    protected List<Long> getAllMatchAccount(List<QFilter> qFilters) {
        List<QFilter> filters = new ArrayList<>(10);
        for (QFilter qFilter : qFilters) {
            String property = qFilter.getProperty();
            switch (property) {
                case "company.id":
                case "bank.bank_cate.id":
                case "bank.id":
                case "bank.finorgtype.id":
                    filters.add(qFilter);
                    break;
                case "accountbank.id":
                    // The list's account reference becomes the primary key of the account entity
                    // itself.
                    filters.add(new QFilter("id", "in", qFilter.getValue()));
                    break;
                case "accountbank.bankaccountnumber":
                  if (qFilter.getValue() instanceof List) {
                    List<Object> valueList = (List<Object>) qFilter.getValue();
                    // Values are ORed as substring matches. For example, ["6222", "8899"] yields
                    // bankaccountnumber like "%6222%" or like "%8899%".
                    valueList.stream().map(t -> new QFilter("bankaccountnumber", "like", "%" + t + "%"))
                      .reduce((p, q) -> p.or(q)).ifPresent(filters::add);
                  }
                  break;
                default:
                    break;
            }
        }
        List<Long> acctBankIds = new ArrayList<>(16);
        DataSet ds = QueryServiceHelper.queryDataSet("getAllMatchAccount", "bd_accountbanks", "id",
                filters.toArray(new QFilter[0]),
                null);
        while (ds.hasNext()) {
            Row row = ds.next();
            acctBankIds.add(row.getLong("id"));
        }
        // The data set is closed once all ids have been read, releasing the query resources.
        ds.close();
        return acctBankIds;
    }

    /**
     * Copies any condition on the given property into the list. It checks the filter itself and
     * its nested filters as returned by getNests(true), without looking deeper into those nested
     * filters. Each copy keeps the property, comparison and value but not the link to its
     * siblings.
     */
    private void addFilterWithNest(String key, QFilter qFilter, List<QFilter> qFilterList) {
        if (key.equals(qFilter.getProperty())) {
            qFilterList.add(new QFilter(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue()));
        }
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        if (!CollectionUtils.isEmpty(nests)) {
            for (QFilter.QFilterNest nest : nests) {
                QFilter nestFilter = nest.getFilter();
                if (key.equals(nestFilter.getProperty())) {
                    qFilterList.add(new QFilter(nestFilter.getProperty(), nestFilter.getCP(), nestFilter.getValue()));
                }
            }
        }
    }
}
