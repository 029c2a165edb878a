/*
 * Collects the ids of accounts of the filtered companies that have the bank interface enabled and
 * are not closed. It hands them to a form as the accountBankIds custom parameter.
 */
package kd.tmc.bei.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SyncQueryBankAccountHelper {
    /**
     * 按列表过滤的公司（未选时为有权限的资金组织）取开通银企接口的账户，放入自定义参数 accountBankIds
     *
     * @param updateFlag 公司过滤已变更：此时列表的账户过滤属于原公司，不再按其筛选
     */
    public static void SyncAccount(ControlFilters controlFilters, FormShowParameter showForm, String appId, String entity, boolean updateFlag) {
        // Empty filter values are dropped first. If no company is left, the bank organizations the
        // current user is authorized for are used instead.
        List<Object> companyIds = controlFilters.getFilter("company.id").stream().filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
        if (companyIds.isEmpty()) {
            companyIds.addAll(TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, entity, "47150e89000000ac"));
        }
        // issetbankinterface is compared with the text 1, and closed accounts are excluded by
        // status.
        QFilter filter = new QFilter("company", "in", companyIds).and("issetbankinterface", "=", "1")
                .and("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue());
        List<Object> accountIds = controlFilters.getFilter("accountbank.id").stream().filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
        // The account filter applies only while the company filter is unchanged. After switching
        // companies, accounts picked under the old company are ignored and every qualifying
        // account of the new companies is returned.
        if (!updateFlag && !accountIds.isEmpty()) {
            filter.and("id", "in", accountIds);
        }
        List<Long> accountBankIds = QueryServiceHelper.query("bd_accountbanks", "id", filter.toArray()).stream()
                .map(row -> row.getLong("id")).collect(Collectors.toList());
        showForm.setCustomParam("accountBankIds", accountBankIds);
    }
}
