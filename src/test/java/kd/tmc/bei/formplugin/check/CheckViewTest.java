/*
 * Exercises the bank data check views through the host console, on a store whose dates are
 * relative to today. Setup builds two orgs, two bank categories and four accounts. The balance,
 * detail and receipt builders then lay out five days for account 41 whose details add up on every
 * day but today-2, plus steady days for 42, 43 and virtual 44. Helpers open a view filtered to
 * today-4 through today-1 and read its grid, filter panel combos and row values. The tests follow
 * these figures through the detail correction grid, the modify data cards, the receipt check and
 * the home card.
 */
package kd.tmc.bei.formplugin.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.chart.PieChart;
import kd.bos.form.control.FilterContainer;
import kd.bos.host.Console;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class CheckViewTest {
    @BeforeEach
    void data() {
        Host.reset();
        Host.out = null;
        // Account 41 has query and receipt opening dates of today-30, and 43 has a query opening
        // date of today-2; 42 lacks a bank interface and 44 is virtual. 41's balances chain from
        // 900 at today-5 to 1300 at today-1, and its details net +100, -50, +100 and +100 for
        // today-4 to today-1. Only today-2 fails to add up: 1050 + 100 against 1200.
        run("user 1 100",
                "data bos_org {\"id\": 100, \"name\": \"HQ\", \"fisbankroll\": true}",
                "data bos_org {\"id\": 200, \"name\": \"SH\", \"fisbankroll\": true}",
                "grant 1 100 bei * 47150e89000000ac",
                "grant 1 200 bei * 47150e89000000ac",
                "data bd_currency {\"id\": 7, \"number\": \"CNY\"}",
                "data bd_finorgtype {\"id\": 1, \"number\": \"BANK\", \"name\": \"bank\"}",
                "data bd_bankcgsetting {\"id\": 11, \"name\": \"CMB\"}",
                "data bd_bankcgsetting {\"id\": 12, \"name\": \"ICBC\"}",
                "data bd_finorginfo {\"id\": 31, \"finorgtype\": 1, \"bank_cate\": 11}",
                "data bd_finorginfo {\"id\": 32, \"finorgtype\": 1, \"bank_cate\": 12}",
                "data bd_accountbanks {\"id\": 41, \"bankaccountnumber\": \"6225001\", \"company\": 100, \"bank\": 31, \"issetbankinterface\": true, "
                        + "\"entry\": [{\"e_bankfunction\": \"query\", \"e_predictdate\": \"today-30\"}, {\"e_bankfunction\": \"receipt\", \"e_predictdate\": \"today-30\"}]}",
                "data bd_accountbanks {\"id\": 42, \"bankaccountnumber\": \"9558002\", \"company\": 100, \"bank\": 32}",
                "data bd_accountbanks {\"id\": 43, \"bankaccountnumber\": \"6225003\", \"company\": 200, \"bank\": 31, \"issetbankinterface\": true, "
                        + "\"entry\": [{\"e_bankfunction\": \"query\", \"e_predictdate\": \"today-2\"}]}",
                "data bd_accountbanks {\"id\": 44, \"bankaccountnumber\": \"V6225004\", \"company\": 100, \"bank\": 31, \"isvirtual\": true}",
                balance(800, 41, 5, 900, 1000), balance(801, 41, 4, 1000, 1100), balance(802, 41, 3, 1100, 1050),
                balance(803, 41, 2, 1050, 1200), balance(804, 41, 1, 1200, 1300),
                balance(811, 42, 4, 500, 500), balance(812, 42, 3, 500, 480),
                balance(821, 43, 4, 200, 200), balance(822, 43, 3, 200, 200), balance(823, 43, 2, 200, 200), balance(824, 43, 1, 200, 200),
                balance(831, 44, 4, 5, 5),
                detail(501, 41, 4, 0, 150, true), detail(502, 41, 4, 50, 0, false), detail(503, 41, 3, 50, 0, false),
                detail(504, 41, 2, 0, 100, false), detail(505, 41, 1, 0, 100, true), detail(506, 42, 3, 20, 0, false),
                receipt(701, 4, 150, true), receipt(702, 2, 100, false), receipt(703, 1, 100, true));
    }

    /**
     * Account 43 is placed in company 200 and every other account in 100; the balance's modifytime
     * is one day after its bizdate.
     */
    private static String balance(long id, long account, int daysAgo, int lstbalance, int amount) {
        return "data bei_bankbalance {\"id\": " + id + ", \"company\": " + (account == 43 ? 200 : 100) + ", \"accountbank\": " + account
                + ", \"currency\": 7, \"bizdate\": \"today-" + daysAgo + "\", \"lstbalance\": " + lstbalance + ", \"amount\": " + amount
                + ", \"modifytime\": \"today-" + (daysAgo - 1) + "\"}";
    }

    /**
     * Every detail is in company 100, and its modifytime equals its bizdate.
     */
    private static String detail(long id, long account, int daysAgo, int debit, int credit, boolean matched) {
        return "data bei_transdetail {\"id\": " + id + ", \"company\": 100, \"accountbank\": " + account + ", \"currency\": 7, \"bizdate\": \"today-"
                + daysAgo + "\", \"debitamount\": " + debit + ", \"creditamount\": " + credit + ", \"ismatchereceipt\": " + matched
                + ", \"modifytime\": \"today-" + daysAgo + "\"}";
    }

    /**
     * Every receipt belongs to account 41 and carries only a credit.
     */
    private static String receipt(long id, int daysAgo, int credit, boolean matched) {
        return "data bei_elecreceipt {\"id\": " + id + ", \"company\": 100, \"accountbank\": 41, \"currency\": 7, \"bizdate\": \"today-" + daysAgo
                + "\", \"debitamount\": 0, \"creditamount\": " + credit + ", \"ismatch\": " + matched + "}";
    }

    private static void run(String... lines) {
        for (String line : lines) {
            Console.run(line);
        }
    }

    private static String lastMessage() {
        return Host.messages().get(Host.messages().size() - 1);
    }

    private static String day(String date) {
        // Formats the store's relative date the same way summary prints bizdate.
        return new SimpleDateFormat("yyyy-MM-dd").format(Store.date(date));
    }

    /** Opens a check view on the four days before today. */
    private static List<DynamicObject> openGrid(String formId) {
        // The filter covers today-4 to today-1, so no today-5 row appears in the grid.
        run("open " + formId, "filter bizdate today-4 today-1");
        return grid();
    }

    private static List<DynamicObject> grid() {
        return Host.current().getModel().getEntryEntity("entryentity");
    }

    /** Each row as "account day result". */
    private static List<String> summary(List<DynamicObject> rows, String result) {
        return rows.stream().map(r -> r.getLong("accountbank.id") + " " + new SimpleDateFormat("yyyy-MM-dd").format(r.getDate("bizdate"))
                + " " + r.getString(result)).collect(Collectors.toList());
    }

    private static CommonFilterColumn column(String field) {
        FilterContainer panel = Host.current().getControl("filtercontainerap");
        // Returns null when the panel has no column for the field.
        for (FilterColumn column : panel.getColumns()) {
            if (column.getFieldName().equals(field)) {
                return (CommonFilterColumn) column;
            }
        }
        return null;
    }

    private static List<String> items(String field) {
        // Combo values are ids held as strings.
        return column(field).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList());
    }

    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static BigDecimal value(String field, int row) {
        return (BigDecimal) Host.current().getModel().getValue(field, row);
    }

    @Test
    void filterPanelCascadesFromCompanyToBankToAccountAndNarrowsItsLookups() {
        run("open bei_checkdetailcorrect", "filter company.name 100");
        // Company 100 limits the account combo to its non-virtual accounts, 41 and 42.
        assertEquals(Arrays.asList("41", "42"), items("accountbank.bankaccountnumber"));
        run("filter bank.bank_cate.name 11");
        // Category 11 is reached through bank 31, so 42, at bank 32, drops out.
        assertEquals(Collections.singletonList("41"), items("accountbank.bankaccountnumber"));
        run("filter company.name 200", "filterf7 bank.bank_cate.name");
        // Company 200's only account, 43, sits at bank 31, so the category lookup offers just 11.
        assertEquals(Collections.singletonList(11L), ids(((ListView) Host.current()).getRows()));
        run("pick 11");
        assertEquals(Collections.singletonList("43"), items("accountbank.bankaccountnumber"));
        run("filter company.name");
        // Clearing the company resets the bank category filter to an empty default and offers
        // every non-virtual account again.
        assertEquals(Collections.singletonList(""), column("bank.bank_cate.name").getDefaultValues());
        assertEquals(Arrays.asList("41", "42", "43"), items("accountbank.bankaccountnumber"));
    }

    @Test
    void detailCorrectionGridChecksEachAccountDayFromTheQueryOpeningDate() {
        List<DynamicObject> rows = openGrid("bei_checkdetailcorrect");
        // Rows are sorted by day, then by account. 43 starts at today-2, its query opening date,
        // while 41's opening at today-30 covers the whole range. 42 and 44 appear only on the days
        // where they have balances.
        assertEquals(Arrays.asList("41 " + day("today-4") + " C", "42 " + day("today-4") + " C", "44 " + day("today-4") + " C",
                "41 " + day("today-3") + " C", "42 " + day("today-3") + " C", "41 " + day("today-2") + " M", "43 " + day("today-2") + " C",
                "41 " + day("today-1") + " C", "43 " + day("today-1") + " C"), summary(rows, "result"));
        // Row 5 is 41 on today-2: the opening 1050 plus the day's net 100 gives 1150, short of the
        // stored 1200.
        DynamicObject broken = rows.get(5);
        assertEquals(0, new BigDecimal("1050").compareTo(broken.getBigDecimal("lstbalance")));
        assertEquals(0, new BigDecimal("100").compareTo(broken.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("1200").compareTo(broken.getBigDecimal("balance")));
        assertEquals("流水缺失", broken.getString("resultinfo"));
    }

    @Test
    void aDayIsCheckedFromThePreviousDaysBalanceNotFromTheRunningTotal() {
        openGrid("bei_checkdetailcorrect");
        // today-2 does not add up (1050 + 100 <> 1200), yet today-1 opens with today-2's balance and adds up
        assertEquals(0, new BigDecimal("1200").compareTo(grid().get(7).getBigDecimal("lstbalance")));
        // Row 7 is 41 on today-1, and 1200 + 100 = 1300 matches its stored balance.
        assertEquals("C", grid().get(7).getString("result"));
        run(detail(507, 41, 2, 0, 50, false), "op refresh");
        // An extra credit of 50 makes today-2's net 150, and after the refresh 1050 + 150 = 1200.
        assertEquals("C", grid().get(5).getString("result"));
        assertEquals(0, new BigDecimal("150").compareTo(grid().get(5).getBigDecimal("amount")));
    }

    @Test
    void onlineBalanceQueryRunsForGoodRowsAndRefillsTheGrid() {
        openGrid("bei_checkdetailcorrect");
        // Rows 5 and 7 both belong to account 41, which has a bank interface.
        run(detail(507, 41, 2, 0, 50, false), "rows entryentity 5 7");
        assertTrue(Host.current().invokeOperation("balanceonlinequery").isSuccess());
        assertEquals("success: 更新成功。", lastMessage());
        // The grid is rebuilt after the query and picks up detail 507.
        assertEquals("C", grid().get(5).getString("result"));
    }

    @Test
    void onlineBalanceQueryRefusesNoRowsMoreThanFiveAndAccountsWithoutBankInterface() {
        openGrid("bei_checkdetailcorrect");
        assertFalse(Host.current().invokeOperation("balanceonlinequery").isSuccess());
        assertEquals("tip: 请选择要执行的数据。", lastMessage());
        // Six rows exceed the limit of five.
        run("rows entryentity 0 1 2 3 4 5");
        assertFalse(Host.current().invokeOperation("balanceonlinequery").isSuccess());
        assertEquals("tip: 一次最多选择5条数据。", lastMessage());
        run("rows entryentity 1 3");
        // Row 1 is account 42, which has no bank interface and is named in the tip.
        assertFalse(Host.current().invokeOperation("balanceonlinequery").isSuccess());
        assertEquals("tip: 银行账户9558002未开通银企接口，不能联机查询。", lastMessage());
    }

    @Test
    void detailCorrectionOpensModifyDataImportAndTheDaysDetails() {
        openGrid("bei_checkdetailcorrect");
        FormView view = Host.current();
        run("op importdetail");
        assertEquals("bei_betransdetail_imp", ((ListView) Host.current()).getBillFormId());
        // Row 6 is 43 on today-2, and every detail belongs to company 100, so nothing is found and
        // the view stays open.
        run("close", "rows entryentity 6", "op transdetail");
        assertEquals("tip: 没有交易明细。", lastMessage());
        assertEquals(view, Host.current());
        run("rows entryentity 5", "op transdetail");
        // Row 5 (41 on today-2) lists its single detail, 504.
        assertEquals(Collections.singletonList(504L), ids(((ListView) Host.current()).getRows()));
        run("close", "rows entryentity 5 8", "op modifybalance");
        assertEquals("bei_modifydata", Host.current().getFormShowParameter().getFormId());
        // Rows 5 and 8 are accounts 41 and 43, which give one bank card each.
        assertEquals(2, Host.current().getModel().getEntryEntity("bankinfoentryentity").size());
    }

    @Test
    void modifyDataPagesTheAccountCardsAndChecksThePeriodEndBalance() {
        openGrid("bei_checkdetailcorrect");
        run("rows entryentity 5 8", "op modifybalance");
        FormView view = Host.current();
        assertEquals(43L, ((DynamicObject) view.getModel().getValue("cardaccountbank")).getPkValue());
        run("click btn_next");
        assertEquals(41L, ((DynamicObject) view.getModel().getValue("cardaccountbank")).getPkValue());
        // Card 41's current balance is its latest stored amount, 1300 at today-1.
        assertEquals(0, new BigDecimal("1300").compareTo((BigDecimal) view.getModel().getValue("currentbalance")));
        // The card lists 41's balances from the selected day onward: 803 for today-2 and 804 for
        // today-1.
        assertEquals(Arrays.asList(803L, 804L), view.getModel().getEntryEntity("entryentity").stream().map(r -> r.get("id")).collect(Collectors.toList()));
        // The difference for today-2 is 1050 + 100 - 1200 = -50.
        assertEquals(0, new BigDecimal("-50").compareTo(value("differamount", 0)));
        run("click btn_onlinecheck");
        // An empty period-end balance is refused.
        assertEquals("error: 期末校验余额为0，请输入。", lastMessage());
        run("set modifyamount 1300", "click btn_onlinecheck");
        // Running the days forward from 1050 gives 1150 and then 1250, so 1250 - 1300 is the -50
        // reported.
        assertEquals("error: 期末校验余额不正确，还差-50。", lastMessage());
        run("set modifyamount 1250", "click btn_onlinecheck");
        // With 1250 entered, the chain is rewritten: today-2 closes at 1150 and today-1 at 1250.
        assertEquals(0, new BigDecimal("1150").compareTo(value("valibalance", 0)));
        assertEquals(0, new BigDecimal("1250").compareTo(value("valibalance", 1)));
        // Today-2 now adds up, so its result becomes the intact label.
        assertEquals("完整", view.getModel().getValue("result", 0));
        run("click btn_first");
        assertEquals(43L, ((DynamicObject) view.getModel().getValue("cardaccountbank")).getPkValue());
    }

    @Test
    void modifyDataLabelsADayThatAddsUpAsIntact() {
        openGrid("bei_checkdetailcorrect");
        run("rows entryentity 5 8", "op modifybalance", "click btn_next");
        // Before any check, today-2 carries the missing-detail label, and today-1, whose 1200 +
        // 100 reaches 1300, carries the intact label.
        assertEquals("流水缺失", Host.current().getModel().getValue("result", 0));
        assertEquals("完整", Host.current().getModel().getValue("result", 1));
    }

    @Test
    void aSecondPeriodEndCheckStartsFromTheCardsOpeningBalance() {
        openGrid("bei_checkdetailcorrect");
        run("rows entryentity 5 8", "op modifybalance", "click btn_next", "set modifyamount 1250", "click btn_onlinecheck");
        // Today-1's recomputed opening is today-2's new closing of 1150, while the card header
        // keeps the opening of 1050.
        assertEquals(0, new BigDecimal("1150").compareTo(value("lstbalancere", 1)));
        assertEquals(0, new BigDecimal("1050").compareTo((BigDecimal) Host.current().getModel().getValue("lstbalance")));
        int shown = Host.messages().size();
        // A repeat check starts again from 1050, reaches 1250 once more and shows no message.
        run("click btn_onlinecheck");
        assertEquals(shown, Host.messages().size());
    }

    @Test
    void modifyDataOperationColumnOpensTheOnlineQueryOfItsRow() {
        openGrid("bei_checkdetailcorrect");
        run("data bd_finorgtype {\"id\": 615763944224700416, \"number\": \"BANK\", \"enable\": \"1\"}",
                "rows entryentity 5 8", "op modifybalance", "click btn_next", "link operationcolumn 1");
        assertEquals("bei_onlinequery", Host.current().getFormShowParameter().getFormId());
        // Row 1 of card 41 is balance 804, so its link opens the online query for that id alone.
        assertEquals(Collections.singletonList(804L), Host.current().getFormShowParameter().getCustomParam("idList"));
    }

    @Test
    void modifyDataShowsTheDetailAndBalanceUpdateTimesInTheirColumns() {
        openGrid("bei_checkdetailcorrect");
        run("rows entryentity 5 8", "op modifybalance", "click btn_next");
        DynamicObject row = Host.current().getModel().getEntryEntity("entryentity").get(0);
        // Row 0 is today-2. Its detail time is the detail's modifytime, today-2, and its balance
        // time is the balance's modifytime, one day later.
        assertEquals(Store.date("today-2"), row.getDate("detailupdatetime"));
        assertEquals(Store.date("today-1"), row.getDate("balanceupdatetime"));
    }

    @Test
    void receiptCheckComparesDetailsWithReceiptsAndOpensDownloadAndMatching() {
        List<DynamicObject> rows = openGrid("bei_elecmatchcheck");
        // Account 41's today-4 debit of 50, its today-3 debit of 50 and 42's debit of 20 have no
        // receipt and show M. The today-2 and today-1 credits of 100 each have a matching receipt
        // and show C.
        assertEquals(Arrays.asList("41 " + day("today-4") + " M", "41 " + day("today-3") + " M", "42 " + day("today-3") + " M",
                "41 " + day("today-2") + " C", "41 " + day("today-1") + " C"), summary(rows, "checkresult"));
        run("rows entryentity 1", "op viewelec");
        // Row 1 is 41 on today-3, which has no receipt.
        assertEquals("tip: 无电子回单。", lastMessage());
        run("rows entryentity 0 3", "op syncelec");
        assertEquals("tip: 请选择单条数据进行处理。", lastMessage());
        run("rows entryentity 3", "op syncelec");
        assertEquals("bei_synelecreceipt", Host.current().getFormShowParameter().getFormId());
        // The account id is passed as a string.
        assertEquals("41", Host.current().getFormShowParameter().getCustomParam("accountbank"));
        run("op sync");
        assertEquals("success: 已开始下载电子回单，请稍候。", lastMessage());
        run("rows entryentity 4", "op matchelec");
        // Row 4 (today-1) holds only detail 505, which is already matched to a receipt.
        assertEquals("tip: 所选单据全部已匹配交易明细的数据，请重新选择。", lastMessage());
        run("rows entryentity 3", "op matchelec");
        assertEquals("bei_receiptmatch", Host.current().getFormShowParameter().getFormId());
        // Row 3 (today-2) passes its unmatched receipt, 702, as a bracketed id string.
        assertEquals("[702]", Host.current().getFormShowParameter().getCustomParam("ids"));
    }

    @Test
    void receiptViewAndDownloadTakeTheCheckedRowNotTheFocusedOne() {
        openGrid("bei_elecmatchcheck");
        run("rows entryentity 3", "click bizdate 1", "op viewelec");
        // Row 3 is checked while row 1 has the focus, and the checked row's day, today-2, is the
        // one used.
        assertEquals(day("today-2"), Host.current().getFormShowParameter().getCustomParam("bizdate"));
        run("close", "op syncelec");
        // The download form also takes the checked row's day as its start date.
        assertEquals(day("today-2"), Host.current().getFormShowParameter().getCustomParam("startdate"));
    }

    @Test
    void homeCardDrawsCompletenessAndOpensTheMissingRecords() {
        run("data bei_missingreord {\"id\": 901, \"company\": 100, \"bizdate\": \"today\", \"checktype\": \"B\", \"checkresult\": \"C\", \"correcttype\": \"0\"}",
                "data bei_missingreord {\"id\": 902, \"company\": 100, \"bizdate\": \"today\", \"checktype\": \"B\", \"checkresult\": \"M\", \"correcttype\": \"1\"}",
                "data bei_missingreord {\"id\": 903, \"company\": 200, \"bizdate\": \"today\", \"checktype\": \"B\", \"checkresult\": \"C\"}",
                "data bei_missingreord {\"id\": 904, \"company\": 100, \"bizdate\": \"today-1\", \"checktype\": \"B\", \"checkresult\": \"M\"}",
                "open bei_detailcorrectwarn", "set date \"13\"");
        FormView card = Host.current();
        PieChart pie = card.getControl("piechartap");
        // The series values 2 and 1 equal today's two C records, 901 and 903, and its one M
        // record, 902; record 904, from today-1, is not counted.
        assertEquals(Arrays.asList(2, 1), pie.getSeries().get(0).getData().stream().map(i -> i.getValue()).collect(Collectors.toList()));
        assertEquals("流水缺失", card.getModel().getValue("checkresultdesc", 0));
        run("slice piechartap 缺失记录");
        // The missing slice lists only today's M record.
        assertEquals(Collections.singletonList(902L), ids(((ListView) Host.current()).getRows()));
        run("close", "rows entry 0", "op showdetail");
        // The entry row's detail action opens missing record 902.
        assertEquals(902L, Host.current().getModel().getDataEntity().getPkValue());
    }
}
