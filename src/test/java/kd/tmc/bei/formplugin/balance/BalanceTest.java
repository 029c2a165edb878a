/*
 * Exercises the bank balance screens through the host console against a seeded store. Setup gives
 * the user rights in orgs 100 and 200 but not in 300. It creates accounts that differ in one trait
 * each: 41 and 42 have a bank interface (42 in two currencies), 43 has none, 44 is virtual, and 45
 * and 46 sit in orgs 200 and 300. The bank lines then give the bank's answers for 41 and 42. Tests
 * cover online sync with its progress form, lookups, date checks, manual entry with overwrite
 * confirmation, BalanceHelper called directly, and the automatic sync form.
 */
package kd.tmc.bei.formplugin.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Console;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.BalanceHelper;
import kd.tmc.fbp.common.helper.TmcCacheHelper;
import kd.tmc.fbp.common.model.ModelAgent;

class BalanceTest {
    @BeforeEach
    void data() {
        Host.reset();
        Host.out = null;
        run("user 1 100",
                "data bos_user {\"id\": 1, \"number\": \"admin\"}",
                "data bos_org {\"id\": 100, \"number\": \"HQ\", \"fisbankroll\": true}",
                "data bos_org {\"id\": 200, \"number\": \"SH\", \"fisbankroll\": true}",
                "data bos_org {\"id\": 300, \"number\": \"BJ\", \"fisbankroll\": true}",
                "grant 1 100 bei bei_bankbalance 47150e89000000ac",
                "grant 1 200 bei bei_bankbalance 47150e89000000ac",
                "grant 1 100 bei bei_betransdetail_imp 47150e89000000ac",
                "grant 1 200 bei bei_betransdetail_imp 47150e89000000ac",
                "param bei 100 bei010 0",
                "data bd_currency {\"id\": 7, \"number\": \"CNY\", \"name\": \"人民币\"}",
                "data bd_currency {\"id\": 8, \"number\": \"USD\", \"name\": \"美元\"}",
                "data bd_accountbanks {\"id\": 41, \"bankaccountnumber\": \"6225001\", \"company\": 100, \"finorgtype\": 1, \"currency\": [7], \"defaultcurrency\": 7, \"issetbankinterface\": true, \"acctstatus\": \"normal\", \"entry\": [{\"e_bankfunction\": \"query\", \"e_enable\": \"1\"}]}",
                "data bd_accountbanks {\"id\": 42, \"bankaccountnumber\": \"6225002\", \"company\": 100, \"finorgtype\": 1, \"currency\": [7, 8], \"defaultcurrency\": 8, \"issetbankinterface\": true, \"acctstatus\": \"normal\"}",
                "data bd_accountbanks {\"id\": 43, \"bankaccountnumber\": \"6225003\", \"company\": 100, \"finorgtype\": 1, \"currency\": [7], \"defaultcurrency\": 7, \"acctstatus\": \"normal\"}",
                "data bd_accountbanks {\"id\": 44, \"bankaccountnumber\": \"V1\", \"company\": 100, \"currency\": [7], \"isvirtual\": true, \"acctstatus\": \"normal\"}",
                "data bd_accountbanks {\"id\": 45, \"bankaccountnumber\": \"9999\", \"company\": 200, \"finorgtype\": 1, \"currency\": [7], \"issetbankinterface\": true, \"acctstatus\": \"normal\"}",
                "data bd_accountbanks {\"id\": 46, \"bankaccountnumber\": \"7777\", \"company\": 300, \"finorgtype\": 1, \"currency\": [7], \"issetbankinterface\": true, \"acctstatus\": \"normal\"}",
                "data bei_bankbalance {\"id\": 1, \"company\": 100, \"accountbank\": 44, \"currency\": 7, \"bizdate\": \"2026-12-01\", \"amount\": 5}",
                "bank 6225001 CNY 2026-12-01 1000",
                "bank 6225001 CNY 2026-12-02 1200 1100 100",
                "bank 6225002 USD 2026-12-02 20",
                "list bei_bankbalance");
    }

    private static void run(String... lines) {
        for (String line : lines) {
            Console.run(line);
        }
    }

    private static String lastMessage() {
        return Host.messages().get(Host.messages().size() - 1);
    }

    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static List<DynamicObject> balances(long accountId) {
        return QueryServiceHelper.query("bei_bankbalance", "bizdate,amount,valibalance,freezebalance,lstbalance",
                new kd.bos.orm.query.QFilter("accountbank", "=", accountId).toArray(), "bizdate");
    }

    @Test
    void syncDownloadsTheBanksDailyBalancesAndShowsEachDaysResult() {
        run("filter company.id 100", "item barsynbalance");
        // Only 41 and 42 are offered: 43 lacks a bank interface, 44 is virtual, and the company
        // filter leaves out 45 and 46.
        assertEquals(Arrays.asList(41L, 42L), Host.current().getFormShowParameter().getCustomParam("accountBankIds"));
        run("set startdate 2026-12-01", "set enddate 2026-12-02", "op sync");
        assertTrue(Host.messages().contains("success: 已开始下载每日余额，请稍候。"));
        // Rows are ordered by bizdate, so index 1 is the second day.
        List<DynamicObject> rows = balances(41L);
        assertEquals(2, rows.size());
        assertEquals(0, new BigDecimal("1200").compareTo(rows.get(1).getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("100").compareTo(rows.get(1).getBigDecimal("freezebalance")));
        // The second day's previous balance of 1000 equals the first day's downloaded amount, and
        // the freeze of 100 is the bank line's last figure.
        assertEquals(0, new BigDecimal("1000").compareTo(rows.get(1).getBigDecimal("lstbalance")));
        // Account 42 gets one row because the bank answers it only for USD on the second day.
        assertEquals(1, balances(42L).size());

        run("task");
        FormView progress = Host.current();
        assertEquals("bei_querybalanceprogress", progress.getFormShowParameter().getFormId());
        // one row a request a day: 41 CNY, 42 CNY, 42 USD over two days
        List<DynamicObject> entry = progress.getModel().getEntryEntity("entry");
        assertEquals(6, entry.size());
        assertEquals("success", entry.get(0).getString("status"));
        assertEquals(0, new BigDecimal("1000").compareTo(entry.get(0).getBigDecimal("amount")));
        // The progress bar reports 99 first and reaches 100 only on the following tick.
        assertEquals(99, Host.tick("progressbarap"));
        assertEquals(100, Host.tick("progressbarap"));
        run("rowop querybanklog entry 0");
        // The row's log action opens the bank log whose key is stored in the row's banklogid.
        assertEquals(entry.get(0).get("banklogid"), Host.current().getModel().getDataEntity().getPkValue());
    }

    @Test
    void anAccountTheBankDoesNotKnowEndsAsAFailedRequest() {
        run("filter company.id 200", "item barsynbalance", "set startdate 2026-12-01", "set enddate 2026-12-01", "op sync");
        // With no bank answer for 9999, the request is stored as failed with the account in its
        // message, and no balance is written.
        DynamicObject request = Store.all("bei_queryrequest").get(0);
        assertEquals("fail", request.getString("status"));
        assertEquals("账号不存在：9999", request.getString("exception"));
        assertTrue(balances(45L).isEmpty());
    }

    @Test
    void syncChecksTheDatesAndOffersAuthorizedBankAccounts() {
        run("item barsynbalance", "f7 accountbank");
        // The lookup lists interface-enabled accounts in granted orgs: 43 has no interface, 44 is
        // virtual, and 46 is in org 300, which has no grant.
        assertEquals(Arrays.asList(41L, 42L, 45L), ids(((ListView) Host.current()).getRows()));
        run("close", "set startdate 2026-12-02", "set enddate 2026-12-01", "op sync");
        assertEquals("tip: 结束日期要大于开始日期。", lastMessage());
        // An end date after today is refused even though the date order is now right.
        run("set enddate 2099-01-01", "op sync");
        assertEquals("tip: 结束日期不能大于系统当前日期。", lastMessage());
        assertEquals("bei_synbalance", Host.current().getFormShowParameter().getFormId());
        // Neither refusal leaves the form or creates a query request.
        assertTrue(Store.all("bei_queryrequest").isEmpty());
    }

    @Test
    void listHidesVirtualAccountsAndDrillsDownToDetails() {
        run("op addbyhand", "set accountbank 41", "set bizdate 2026-12-03", "set amount 10", "op save");
        ListView list = (ListView) Host.current();
        // The list shows only the saved balance; the seeded balance of virtual account 44 is
        // hidden.
        assertEquals(1, list.getRows().size());
        Object pk = list.getRows().get(0).getPkValue();
        run("dblclick " + pk);
        // Double-clicking does not leave the list.
        assertEquals(list, Host.current());
        run("select " + pk, "op transdetail");
        Map<String, Object> params = Host.current().getFormShowParameter().getCustomParams();
        // The account id arrives as a string and the day as yyyy-MM-dd.
        assertEquals("41", params.get("accountbank.id"));
        assertEquals("2026-12-03", params.get("bizdate"));
        // A failed result returned by the batch form is reported as an error message.
        run("close", "op batchaddbyhand", "return {\"isSuccess\": false}");
        assertEquals("error: 余额保存失败。", lastMessage());
    }

    @Test
    void addByHandSavesNewBalancesAndOverwritesOnlyWhenConfirmed() {
        run("op addbyhand", "f7 currency");
        // Opening the currency lookup before an account is chosen only shows a tip.
        assertEquals("tip: 银行账户为空，请选择银行账户。", lastMessage());
        run("f7 accountbank");
        // Manual entry offers only 43, the non-virtual account with no bank interface.
        assertEquals(Collections.singletonList(43L), ids(((ListView) Host.current()).getRows()));
        run("pick 43", "set bizdate 2026-12-02", "op save");
        assertEquals("tip: 当前余额为空，请填写当前余额。", lastMessage());
        run("set amount 300", "op save");
        assertEquals("success: 余额保存成功。", lastMessage());
        run("op addbyhand", "set accountbank 43", "set bizdate 2026-12-02");
        // Choosing an account and a day that already have a balance loads the stored amount.
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) Host.current().getModel().getValue("amount")));
        run("set amount 350", "op save", "answer no");
        // Answering no to the overwrite question keeps the stored 300.
        assertEquals(0, new BigDecimal("300").compareTo(balances(43L).get(0).getBigDecimal("amount")));
        run("op save", "answer yes");
        assertEquals(1, balances(43L).size());
        // Answering yes updates the same row instead of adding one, and the entered amount also
        // lands in valibalance.
        assertEquals(0, new BigDecimal("350").compareTo(balances(43L).get(0).getBigDecimal("valibalance")));
    }

    @Test
    void balanceHelperRefusesAnExistingDayUnlessOverriding() {
        run("op addbyhand", "set accountbank 43", "set bizdate 2026-12-02", "set amount 300", "op save", "op addbyhand",
                "set accountbank 43", "set bizdate 2026-12-02", "set amount 400");
        ModelAgent agent = new ModelAgent(Host.current().getModel());
        List<DynamicObject> save = new ArrayList<>(), update = new ArrayList<>();
        List<java.util.Date> days = Arrays.asList(Store.date("2026-12-01"), Store.date("2026-12-02"));
        // The second day already holds a balance, so the call with the fourth flag false throws.
        assertThrows(KDBizException.class, () -> BalanceHelper.handDoSaveBalanceOperation(0, days, false, false, agent, save, update));
        // The list is cleared so that the counts below reflect only the second call.
        save.clear();
        BalanceHelper.handDoSaveBalanceOperation(0, days, false, true, agent, save, update);
        assertEquals(1, save.size());
        // With the flag true, the free first day is collected for saving and the existing second
        // day for updating with the form's 400.
        assertEquals(1, update.size());
        assertEquals(0, new BigDecimal("400").compareTo(update.get(0).getBigDecimal("amount")));
    }

    @Test
    void autoBalanceDefaultsAndNeedsEachParentField() {
        run("open bei_syncautobalance {\"companyIdList\": [100, 200]}");
        FormView form = Host.current();
        // Each company id passed in becomes one org entry row.
        assertEquals(2, form.getModel().getEntryEntity("org").size());
        run("f7 org");
        // The org lookup offers only 100, although both ids were passed.
        assertEquals(Collections.singletonList(100L), ids(((ListView) Host.current()).getRows()));
        run("close", "f7 accountbank", "pick 41", "f7 currency");
        // After 41 is picked, the currency lookup offers only 41's currency, 7.
        assertEquals(Collections.singletonList(7L), ids(((ListView) Host.current()).getRows()));
        run("close", "set org []");
        // Clearing the orgs also clears the chosen accounts.
        assertTrue(((List<?>) form.getModel().getValue("accountbank")).isEmpty());
        run("f7 accountbank");
        // With no org chosen, the account lookup does not open.
        assertEquals(form, Host.current());
        // A message string is cached under the request's trace id so that the sync can be seen
        // handing it back.
        TmcCacheHelper.getSessionlessCacheInstance().put("auto_balance_cache_message_list_" + RequestContext.get().getTraceId(), "bXNn");
        run("op sync");
        // Sync returns the cached string under the key message, removes it from the cache and
        // closes the form.
        assertEquals(Collections.singletonMap("message", "bXNn"), form.getReturnData());
        assertNull(TmcCacheHelper.getSessionlessCacheInstance().get("auto_balance_cache_message_list_" + RequestContext.get().getTraceId()));
        assertFalse(Host.current() == form);
    }
}
