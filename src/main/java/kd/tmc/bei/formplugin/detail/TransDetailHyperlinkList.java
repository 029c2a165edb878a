/*
 * List plugin that opens the transaction detail list with filters preset from custom parameters
 * passed by the caller. initialize hides a fixed set of toolbar buttons. filterContainerInit walks
 * the common filter columns and sets defaults for company or org, bank account number and business
 * date, and drops each column on bank. fields. Account ids not already among a column's choices
 * are loaded from bd_accountbanks and appended as combo items, so the preset values have entries
 * to show.
 */
package kd.tmc.bei.formplugin.detail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TransDetailHyperlinkList extends AbstractListPlugin{
	
	@Override
	public void initialize() {
		super.initialize();
		// 隐藏这些工具栏按钮
		this.getView().setVisible(false, new String[] {
				"tblgenrecbill", "tbltransup", "tbltransdown", "tblbankwithholding", "tblrecered", "bar_thmore" });
	}
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		// An explicit iterator lets bank. columns be removed during the walk without a
		// ConcurrentModificationException.
		Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
		while (iterator.hasNext()) {
			// Every common column is cast to CommonFilterColumn.
			CommonFilterColumn filterColumn = (CommonFilterColumn) iterator.next();
			String fieldName = filterColumn.getFieldName();
			if (fieldName.startsWith("company.") || fieldName.startsWith("org.")) {
				// The company.id parameter is cast to a list, and its ids become strings before
				// being set as defaults.
				List<Object> defaultCompanies = (List<Object>) this.getView().getFormShowParameter().getCustomParam("company.id");
				List<Object> companyIds = wrapToStringList(defaultCompanies);
				filterColumn.setDefaultValues(companyIds);
			} else if (fieldName.startsWith("accountbank.")) {
				// Only the account number column gets the account ids; other accountbank. columns
				// keep their own defaults.
				if (fieldName.equals("accountbank.bankaccountnumber")) {
					List<Object> defaultAccountBanks = (List<Object>) this.getView().getFormShowParameter().getCustomParam("accountbank.id");
					List<Object> accountBankIds = wrapToStringList(defaultAccountBanks);
					// 补充下拉选项
					setUnExistComboItems(filterColumn, accountBankIds);
					filterColumn.setDefaultValues(accountBankIds);
				}
			} else if (fieldName.startsWith("bizdate")) {
				Object cusBizDate = this.getView().getFormShowParameter().getCustomParam("bizdate");
				// A list value is taken as a custom date range and replaces the preset choices.
				// Any other value is used through toString as a single preset choice.
				if(cusBizDate instanceof java.util.List) {
					// 移除原本字段中的数据,设为自定义日期
					filterColumn.getComboItems().clear();
					filterColumn.setCustom(true);
					List<Object> dateRange = wrapToStringList((List<Object>) cusBizDate);
					filterColumn.setDefaultValues(dateRange);
				}else {
					filterColumn.setCustom(false);
					String dateType = cusBizDate.toString();
					filterColumn.setDefaultValue(dateType);
				}
			} else if (fieldName.startsWith("bank.")) {
				iterator.remove();
			}
		}
	}
	
	/**
	 * Example: ids ["1", "2"] with only "1" already a choice leave ["2"], which is loaded and
	 * appended. When every id already exists, the column is left untouched.
	 */
	private void setUnExistComboItems(CommonFilterColumn filterColumn, List<Object> accountBankIds) {
		List<ComboItem> comboItems = filterColumn.getComboItems();
		Set<Object> exist = comboItems.stream().filter(comboItem -> accountBankIds.contains(comboItem.getValue()))
				.map(comboItem -> comboItem.getValue()).collect(Collectors.toSet());
		List<Object> unExist = new ArrayList<>(accountBankIds);
		unExist.removeAll(exist);
		if(EmptyUtil.isNoEmpty(unExist)) {
			List<ComboItem> unComboItems = initBankItemsList(unExist);
			comboItems.addAll(unComboItems);
			filterColumn.setComboItems(comboItems);
		}
	}
	
	private void removeUselessItems(CommonFilterColumn filterColumn, List<Object> accountBankIds) {
		List<ComboItem> comboItems = filterColumn.getComboItems();
		Iterator<ComboItem> iterator = comboItems.iterator();
		while (iterator.hasNext()) {
			ComboItem next = iterator.next();
			if (!accountBankIds.contains(next.getValue())) {
				iterator.remove();
			}
		}
	}
	
	/**
	 * Turns each element into its toString form so ids match the string values of combo items; a
	 * null list or element throws NullPointerException.
	 */
	private List<Object> wrapToStringList(List<Object> list) {
		List<Object> strList = new ArrayList<Object>(list.size());
		for (Object item : list) {
			strList.add(item.toString());
		}
		return strList;
	}
	
	/**
	 * Each id must parse as a long for the in filter. Each loaded account becomes a combo item
	 * with its name as caption and its id string as value, and an item already in the list, judged
	 * by ComboItem.equals, is skipped.
	 */
	protected List<ComboItem> initBankItemsList(List<Object> accountBankIds)
	{
		List<ComboItem> acctItems = new ArrayList();

		List<Long> accountBankIdsLong = new ArrayList<Long>(accountBankIds.size());
		for (Object obj : accountBankIds) {
			accountBankIdsLong.add(Long.valueOf(obj.toString()));
		}
		QFilter qFilter = new QFilter("id", "in", accountBankIdsLong.toArray(new Long[0]));
		String selectField = "name,id";

		DynamicObject[] accountBanks = BusinessDataServiceHelper.load("bd_accountbanks", 
				selectField, new QFilter[] { qFilter });

		if ((accountBanks != null) && (accountBanks.length > 0)) {
			for (int i = 0; i < accountBanks.length; i++) {
				DynamicObject acct = accountBanks[i];
				ComboItem item = new ComboItem();
				item.setCaption(new LocaleString(acct.getString("name")));
				item.setValue(acct.getString("id"));
				if (!acctItems.contains(item)) {
					acctItems.add(item);
				}
			}
		}
		return acctItems;
	}
}
