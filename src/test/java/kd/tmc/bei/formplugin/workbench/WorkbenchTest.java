/*
 * Checks the receipt and payment workbenches (the bei_intelrec and bei_intelpay lists) and the
 * summary cards they show. Setup grants user 1 the same item on the receipt workbench in both orgs
 * but on the payment workbench only in org 100. It also loads two currencies, three accounts,
 * seven details built by detail, receipt and payment bills, a convert rule grouping by accountbank
 * and a rule entry. It then opens the receipt list filtered by bizdate over one month. The tests
 * read cards through card and label and cover card paging, opening the in-route bills, rights,
 * generation by rule with a lock, merged generation and a filter with nothing in route.
 */
package kd.tmc.bei.formplugin.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.host.Console;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class WorkbenchTest {
    @BeforeEach
    void data() {
        Host.reset();
        Host.out = null;
        run("user 1 100",
                "data bos_org {\"id\": 100, \"number\": \"HQ\"}",
                "data bos_org {\"id\": 200, \"number\": \"SH\"}",
                "grant 1 100 bei bei_intelrec 47150e89000000ac",
                "grant 1 200 bei bei_intelrec 47150e89000000ac",
                "grant 1 100 bei bei_intelpay 47150e89000000ac",
                "data bd_currency {\"id\": 1, \"name\": \"人民币\"}",
                "data bd_currency {\"id\": 2, \"name\": \"美元\"}",
                "data bd_accountbanks {\"id\": 41, \"company\": 100}",
                "data bd_accountbanks {\"id\": 42, \"company\": 100}",
                "data bd_accountbanks {\"id\": 45, \"company\": 200}",
                detail(601, 100, 41, 1, "2026-12-01", "creditamount", 1000, "0"),
                detail(602, 100, 41, 1, "2026-12-02", "creditamount", 500, "0"),
                detail(603, 100, 42, 2, "2026-12-03", "creditamount", 200, "0"),
                detail(604, 200, 45, 1, "2026-12-03", "creditamount", 300, "3"),
                detail(605, 100, 42, 2, "2026-12-04", "creditamount", 150, "4"),
                detail(701, 100, 41, 1, "2026-12-01", "debitamount", 300, "0"),
                detail(702, 100, 42, 2, "2026-12-02", "debitamount", 90, "3"),
                "data cas_recbill {\"id\": 801, \"billno\": \"SK-801\", \"org\": 100, \"accountbank\": 41, \"currency\": 1, \"actrecamt\": 1200, \"bizdate\": \"2026-12-03\", \"billstatus\": \"C\", \"sourcebilltype\": \"bei_intelrec\"}",
                "data cas_recbill {\"id\": 802, \"billno\": \"SK-802\", \"org\": 100, \"accountbank\": 42, \"currency\": 2, \"actrecamt\": 150, \"bizdate\": \"2026-12-04\", \"billstatus\": \"B\", \"sourcebilltype\": \"bei_transdetail\"}",
                "data cas_recbill {\"id\": 803, \"billno\": \"SK-803\", \"org\": 100, \"accountbank\": 41, \"currency\": 1, \"actrecamt\": 80, \"bizdate\": \"2026-12-05\", \"billstatus\": \"D\", \"sourcebilltype\": \"bei_intelrec\"}",
                "data cas_paybill {\"id\": 901, \"billno\": \"FK-901\", \"org\": 100, \"payeracctbank\": 41, \"currency\": 1, \"actpayamt\": 300, \"bizdate\": \"2026-12-02\", \"billstatus\": \"B\", \"sourcebilltype\": \"bei_intelpay\"}",
                "data botp_convertrule {\"id\": 1216457805070901248, \"source\": \"bei_intelrec\", \"target\": \"cas_recbill\", \"groupbyfield\": \"accountbank\", "
                        + "\"fieldmap\": [{\"sourcefield\": \"company\", \"targetfield\": \"org\"}, {\"sourcefield\": \"creditamount\", \"targetfield\": \"actrecamt\"}]}",
                "data cas_recpayrule {\"id\": 1, \"direction\": \"rec\", \"enable\": true, \"entryentity\": [{\"field\": \"accountbank\", \"value\": 41}]}",
                "list bei_intelrec",
                "filter bizdate 2026-12-01 2026-12-31");
    }

    private static String detail(long id, long org, long account, long currency, String date, String amountField, int amount, String receredtype) {
        // Builds one console data line for a bei_transdetail whose amount goes into the named
        // field and whose billno is "TD" plus the id. The card totals show that receredtype "0"
        // counts as to be confirmed, "3" as confirmed, and "4" only in the "all" card.
        return String.format("data bei_transdetail {\"id\": %d, \"billno\": \"TD%d\", \"company\": %d, \"accountbank\": %d, \"currency\": %d, "
                + "\"bizdate\": \"%s\", \"%s\": %d, \"receredtype\": \"%s\"}", id, id, org, account, currency, date, amountField, amount, receredtype);
    }

    private static void run(String... lines) {
        for (String line : lines) {
            Console.run(line);
        }
    }

    private static String label(String key) {
        // Reads the text of a Label control on the current view; the cast throws if the key names
        // a control of another kind.
        return ((Label) Host.current().getControl(key)).getText();
    }

    /** The card's rows: currency, count, amount. */
    private static List<String> card(String prefix) {
        // Reads the entry entity named prefix plus "entity", and its prefix-named currency, count
        // and amount fields. Amounts appear as stored (1500.00), unlike the labels' grouped form
        // (1,500.00).
        return Host.current().getModel().getEntryEntity(prefix + "entity").stream()
                .map(r -> r.getString(prefix + "currency") + " " + r.getString(prefix + "count") + " " + r.getString(prefix + "amount"))
                .collect(Collectors.toList());
    }

    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void cardsPageTheirCurrenciesAndTheInRouteCardOpensItsBills() {
        // The card shows one currency at a time, starting with the first. With two currencies, one
        // click on tobeconfirm_r reaches the last page, where that arrow is hidden.
        assertEquals("人民币", label("tobeconfirmshowcurrency"));
        assertEquals("1,500.00", label("tobeconfirmshowamount"));
        assertEquals("2笔", label("tobeconfirmshowcount"));
        run("click tobeconfirm_r");
        assertEquals("美元", label("tobeconfirmshowcurrency"));
        assertEquals("200.00", label("tobeconfirmshowamount"));
        assertFalse(Host.current().isVisible("tobeconfirm_r"));
        run("click tobeconfirm_l");
        assertEquals("人民币", label("tobeconfirmshowcurrency"));
        // rec_panel opens the cas_recbill list on the in-route bills 801 (status C) and 802
        // (status B), leaving out 803 (status D). It also passes the filter's range as the bizdate
        // custom param.
        run("click rec_panel");
        ListView bills = (ListView) Host.current();
        assertEquals("cas_recbill", bills.getBillFormId());
        assertEquals(Arrays.asList(801L, 802L), ids(bills.getRows()));
        assertEquals(Arrays.asList("2026-12-01", "2026-12-31"), bills.getFormShowParameter().getCustomParam("bizdate"));
    }

    @Test
    void withTheDateFilterClearedTheInRouteCardOpensItsBillsOfAnyDate() {
        // A bizdate filter with no bounds clears the range. The opened list then gets a fixed wide
        // range rather than no bizdate param, and still shows 801 and 802.
        run("filter bizdate", "click rec_panel");
        ListView bills = (ListView) Host.current();
        assertEquals(Arrays.asList(801L, 802L), ids(bills.getRows()));
        assertEquals(Arrays.asList("1970-01-01", "9999-12-30"), bills.getFormShowParameter().getCustomParam("bizdate"));
    }

    @Test
    void thePayInRouteCardFollowsTheRightsOnThePayWorkbench() {
        // User 2 holds rights only on the payment workbench in org 100, and the in-route card
        // shows bill 901's 300.
        run("close", "user 2 100", "grant 2 100 bei bei_intelpay 47150e89000000ac", "list bei_intelpay", "filter bizdate 2026-12-01 2026-12-31");
        assertEquals(Arrays.asList("人民币 1 300.00"), card("enroute"));
    }

    @Test
    void theListOpensOnThisMonthSoTheInRouteCardOpensWithoutADateFilter() {
        // After reopening the list with no filter command, the in-route list gets a range from the
        // first of the current month to today, so bill 804, dated today, is shown.
        run("close", "data cas_recbill {\"id\": 804, \"org\": 100, \"accountbank\": 41, \"currency\": 1, \"bizdate\": \"today\", \"billstatus\": \"B\", \"sourcebilltype\": \"bei_intelrec\"}",
                "list bei_intelrec", "click rec_panel");
        ListView bills = (ListView) Host.current();
        assertEquals(Arrays.asList(LocalDate.now().withDayOfMonth(1).toString(), LocalDate.now().toString()), bills.getFormShowParameter().getCustomParam("bizdate"));
        assertTrue(ids(bills.getRows()).contains(804L));
    }

    @Test
    void generationByRuleSkipsALockedDetailAndPostsTheFreeOne() {
        // Detail 602 is locked, so of the two selected details only 601 is generated and the
        // result form reports 2 bills, 1 succeeded and 1 failed.
        run("lock bei_intelrec 602", "select 601 602", "op dorule");
        FormView result = Host.current();
        assertEquals("bos_operationresult", result.getFormShowParameter().getFormId());
        assertEquals("共2张单据，成功1张，失败1张。", result.getFormShowParameter().getCustomParam("title"));
        DynamicObject posted = Store.load("bei_transdetail", 601);
        // The posted detail moves to "3" and links through recedbillentry to the new receipt bill.
        // The rule's fieldmap sets that bill's actrecamt from creditamount, 1000.
        assertEquals("3", posted.getString("receredtype"));
        DynamicObject bill = Store.load("cas_recbill", posted.getDynamicObjectCollection("recedbillentry").get(0).get("e_recedbillid"));
        assertEquals("RECBILL-0004", bill.getString("billno"));
        assertEquals(0, bill.getBigDecimal("actrecamt").compareTo(new BigDecimal(1000)));
        assertEquals("0", Store.load("bei_transdetail", 602).getString("receredtype"));
    }

    @Test
    void cardsSumAmountsAndCountsPerCurrencyOfTheirWorkbench() {
        // Worked case: the "0" rows are 601 (1000) and 602 (500) in currency 1, giving 人民币 2 1500,
        // and 603 (200) in currency 2. The "all" card adds 604 (300, org 200) and 605 (150), for
        // 1800 and 350.
        assertEquals(Arrays.asList("人民币 2 1500.00", "美元 1 200.00"), card("tobeconfirm"));
        assertEquals(Arrays.asList("人民币 1 300.00"), card("confirm"));
        assertEquals(Arrays.asList("人民币 3 1800.00", "美元 2 350.00"), card("all"));
        assertEquals(Arrays.asList("人民币 1 1200.00", "美元 1 150.00"), card("enroute"));
        // all_num counts all five receipt details, 601 to 605, across both orgs.
        assertEquals(5L, Host.current().getModel().getValue("all_num"));
        // On the payment list, 701 is to be confirmed, 702 ("3", 90) is confirmed and 901 is in
        // route, and progtext3 switches to the payment wording.
        run("close", "list bei_intelpay", "filter bizdate 2026-12-01 2026-12-31");
        assertEquals(Arrays.asList("人民币 1 300.00"), card("tobeconfirm"));
        assertEquals(Arrays.asList("美元 1 90.00"), card("confirm"));
        assertEquals(Arrays.asList("人民币 1 300.00"), card("enroute"));
        assertEquals("在途付款单", Host.current().getModel().getValue("progtext3"));
    }

    @Test
    void mergedGenerationPushesOneGroupPerGroupByValueOfTheConvertRule() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Host.out is pointed at a buffer so the printed operation lines can be read back.
        Host.out = new PrintStream(printed, true);
        // The rule groups by accountbank, so 601 and 602 (account 41) are pushed as one group and
        // 603 (account 42) as another. The lines are sorted so the check does not depend on the
        // order the groups are pushed in.
        run("select 601 602 603", "op handmerge", "return {\"handleBill\": \"recbill\"}");
        List<String> pushes = Arrays.stream(new String(printed.toByteArray(), StandardCharsets.UTF_8).split("\n"))
                .filter(l -> l.startsWith("operation pushandsavemerge")).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("operation pushandsavemerge of bei_intelrec (donothing): success [601, 602]",
                "operation pushandsavemerge of bei_intelrec (donothing): success [603]"), pushes);
        assertEquals("success: 手工合并生单成功。", Host.messages().get(Host.messages().size() - 1));
        // a rule without group-by fields pushes all in one group
        run("data botp_convertrule {\"id\": 1216457805070901248, \"source\": \"bei_intelrec\", \"target\": \"cas_recbill\"}");
        // The buffer is cleared so only the second run's lines are checked, after the rule with
        // the same id was reloaded without groupbyfield.
        printed.reset();
        run("op handmerge", "return {\"handleBill\": \"recbill\"}");
        assertTrue(new String(printed.toByteArray(), StandardCharsets.UTF_8).contains("pushandsavemerge of bei_intelrec (donothing): success [601, 602, 603]"));
    }

    @Test
    void aFilterWithoutInRouteBillsEmptiesTheInRouteCard() {
        // Org 200 has no receipt bills, so the in-route card has no rows, its labels are blank and
        // rec_count is 0.
        run("filter company.id 200");
        assertTrue(card("enroute").isEmpty());
        assertEquals("", label("enrouteshowcurrency"));
        assertEquals("", label("enrouteshowamount"));
        assertEquals(0L, Host.current().getModel().getValue("rec_count"));
    }
}
