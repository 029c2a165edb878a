/*
 * Exercises the online query form for bank accounts: its filter panel defaults and cascade, the
 * balance and details shown for the filtered account, and favourite cards that pick an account.
 * Setup gives org 100 account 41 (two currencies, query open since 30 days ago) and account 42
 * (another bank category, query opening in five days). Org 200 gets account 43, along with
 * balances, details and one favourite of 43. Dates are written relative to today. The defaults
 * come back in the order company, type, bank category, account, currency.
 */
package kd.tmc.bei.formplugin.online;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.FilterContainer;
import kd.bos.host.Console;
import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.mvc.list.ListView;

class OnlineQueryTest {
    /**
     * Id of the financial org type numbered BANK; it is the second filter's default.
     */
    private static final String BANK = "615763944224700416";

    @BeforeEach
    void data() {
        Host.reset();
        Host.out = null;
        run("user 1 100",
                "data bos_org {\"id\": 100, \"name\": \"HQ\"}",
                "data bos_org {\"id\": 200, \"name\": \"SH\"}",
                "data bd_currency {\"id\": 7, \"number\": \"CNY\"}",
                "data bd_currency {\"id\": 8, \"number\": \"USD\"}",
                "data bd_finorgtype {\"id\": " + BANK + ", \"number\": \"BANK\", \"enable\": \"1\"}",
                "data bd_bankcgsetting {\"id\": 11, \"name\": \"CMB\"}",
                "data bd_bankcgsetting {\"id\": 12, \"name\": \"ICBC\"}",
                "data bd_finorginfo {\"id\": 31, \"finorgtype\": " + BANK + ", \"bank_cate\": 11}",
                "data bd_finorginfo {\"id\": 32, \"finorgtype\": " + BANK + ", \"bank_cate\": 12}",
                account(41, "6225880012345678", 100, 31, "[7, 8]", "today-30"),
                account(42, "9558800023456789", 100, 32, "[7]", "today+5"),
                account(43, "6225880098765432", 200, 31, "[7]", "today-30"),
                "data bei_bankbalance {\"id\": 801, \"company\": 100, \"bank\": 31, \"accountbank\": 41, \"currency\": 7, \"bizdate\": \"today\", \"amount\": 1200}",
                "data bei_bankbalance {\"id\": 803, \"company\": 200, \"bank\": 31, \"accountbank\": 43, \"currency\": 7, \"bizdate\": \"today\", \"amount\": 360}",
                "data bei_bankbalance {\"id\": 804, \"company\": 200, \"bank\": 31, \"accountbank\": 43, \"currency\": 7, \"bizdate\": \"today-1\", \"amount\": 300}",
                detail(901, 41, 1, "today"), detail(902, 41, 2, "today"), detail(903, 43, 1, "today"), detail(904, 41, 3, "today-1"),
                favorite(3000000001L, 43, 7, "today-1"));
    }

    /**
     * Builds a data command for an account with a bank interface, default currency 7 and a single
     * query function entry whose predicted date is queryDate.
     */
    private static String account(long id, String number, long org, long bank, String currencies, String queryDate) {
        return "data bd_accountbanks {\"id\": " + id + ", \"bankaccountnumber\": \"" + number + "\", \"company\": " + org + ", \"bank\": " + bank
                + ", \"currency\": " + currencies + ", \"defaultcurrency\": 7, \"issetbankinterface\": true, \"isvirtual\": false, "
                + "\"entry\": [{\"e_bankfunction\": \"query\", \"e_predictdate\": \"" + queryDate + "\"}]}";
    }

    /**
     * A detail belongs to org 200 only when it is on account 43; its receipt number "R" plus the
     * id lets tests identify rows.
     */
    private static String detail(long id, long account, int sortno, String day) {
        return "data bei_transdetail {\"id\": " + id + ", \"company\": " + (account == 43 ? 200 : 100) + ", \"bank\": 31, \"accountbank\": " + account
                + ", \"currency\": 7, \"bizdate\": \"" + day + "\", \"biztime\": \"" + day + "\", \"sortno\": " + sortno + ", \"receiptno\": \"R" + id + "\"}";
    }

    /**
     * A favourite of one account and currency, created by user 1; its modifytime decides card
     * order.
     */
    private static String favorite(long id, long account, long currency, String modified) {
        return "data bei_account_favorite {\"id\": " + id + ", \"accountbank\": " + account + ", \"currency\": " + currency
                + ", \"creator\": 1, \"modifytime\": \"" + modified + "\"}";
    }

    private static void run(String... lines) {
        for (String line : lines) {
            Console.run(line);
        }
    }

    private static String lastMessage() {
        return Host.messages().get(Host.messages().size() - 1);
    }

    /** Each filter column's default value. */
    private static List<String> defaults() {
        FilterContainer panel = Host.current().getControl("filtercontainerap");
        // String.valueOf turns each column's default values into text such as "[100]".
        return panel.getColumns().stream().map(FilterColumn::getDefaultValues).map(String::valueOf).collect(Collectors.toList());
    }

    private static Object value(String field) {
        Object value = Host.current().getModel().getValue(field);
        // Reference fields give back their primary key, so tests can compare plain ids.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static List<Object> cards() {
        // Primary keys of the favourites shown as cards, in card order.
        return Host.current().getModel().getEntryEntity("favoriteentry").stream()
                .map(r -> r.getDynamicObject("favorite").getPkValue()).collect(Collectors.toList());
    }

    @Test
    void filterPanelDefaultsToTheLoginOrgsFirstAccountCascadesAndTakesAFavourite() {
        run("open bei_onlinequery");
        // Login org 100's first account is 41, under bank category 11, with currency 7.
        assertEquals(Arrays.asList("[100]", "[" + BANK + "]", "[11]", "[41]", "[7]"), defaults());
        // Bank category 12 narrows the account to 42.
        run("filter bank.bank_cate.id 12");
        assertEquals(Arrays.asList("[100]", "[" + BANK + "]", "[12]", "[42]", "[7]"), defaults());
        // a company change resets the lower filters to that company's first bank and account
        run("filter company.id 200");
        assertEquals(Arrays.asList("[200]", "[" + BANK + "]", "[11]", "[43]", "[7]"), defaults());
        // Picking the card of 43 sets the filters back to org 200 and its account, overriding the
        // company just chosen.
        run("filter company.id 100", "card favoriteentry 0");
        assertEquals(Arrays.asList("[200]", "[" + BANK + "]", "[11]", "[43]", "[7]"), defaults());
        // The account picker then offers only account 43.
        run("filterf7 accountbank.id");
        assertEquals(Collections.singletonList(43L), ((ListView) Host.current()).getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void showsTodaysBalanceAndDetailsOfTheFilteredAccountAndKeepsFavourites() {
        run("open bei_onlinequery");
        // Shows account 41's balance for today (1200) and its two details from today; detail 904,
        // from yesterday, is left out.
        assertEquals(41L, value("accountbank"));
        assertEquals(0, new BigDecimal("1200").compareTo((BigDecimal) value("amount")));
        assertEquals(Arrays.asList("R901", "R902"), Host.current().getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("receiptno")).collect(Collectors.toList()));
        // Favouriting 41 adds a second card and swaps the add button for the remove button;
        // removing also deletes the stored favourite.
        run("click addfavorite");
        assertEquals("success: 收藏成功。", lastMessage());
        assertEquals(2, cards().size());
        assertFalse(Host.current().isVisible("addfavorite"));
        assertTrue(Host.current().isVisible("delfavorite"));
        run("click delfavorite");
        assertEquals("success: 取消收藏成功。", lastMessage());
        assertEquals(Collections.singletonList(3000000001L), cards());
        assertTrue(Query.find("bei_account_favorite", null).stream().noneMatch(f -> f.getLong("accountbank.id") == 41));
        // 42's query opens in five days: no online detail query today
        run("filter bank.bank_cate.id 12");
        // Account 42 shows no balance, and its detail query is refused with a tip naming its
        // predicted opening date.
        assertNull(value("amount"));
        assertFalse(Host.current().invokeOperation("transdetail").isSuccess());
        assertTrue(lastMessage().startsWith("tip: 当前银行账户设置的查询预计开通日期为"));
    }

    @Test
    void favouritesShowTheNewestSevenWithTheirAccountsCurrencyAndMoreListsThemAll() {
        // Seven favourites of account 41, modified 2 to 8 days ago.
        for (int i = 0; i < 7; i++) {
            run(favorite(3000000010L + i, 41, 7, "today-" + (2 + i)));
        }
        // USD is not one of 43's currencies: that favourite is not listed
        run(favorite(3000000020L, 43, 8, "today"), "open bei_onlinequery");
        // The cards show the seven newest: 43's from yesterday, then 3000000010 through
        // 3000000015. The one from 8 days ago is cut, and the "more" link appears.
        assertEquals(Arrays.asList(3000000001L, 3000000010L, 3000000011L, 3000000012L, 3000000013L, 3000000014L, 3000000015L), cards());
        assertTrue(Host.current().isVisible("favoritemore"));
        run("click favoritemore");
        // The more list holds all eight listed favourites, newest first.
        assertEquals(8, ((ListView) Host.current()).getRows().size());
        assertEquals(3000000001L, ((ListView) Host.current()).getRows().get(0).getPkValue());
        // Picking 43's favourite switches the form to account 43.
        run("pick 3000000001");
        assertEquals(43L, value("accountbank"));
    }
}
