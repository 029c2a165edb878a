/*
 * Checks the receipt match form, opened from the list with all seven test receipts selected. It
 * covers which receipts and details the form lists, how its options filter the details, hand
 * matching, file-only matching, auto matching, detail generation, bill links and file preview.
 * Receipts 801–807 and details 701–709 are spread over three accounts with chosen dates and
 * amounts, so each case turns on those values. Every id is 10000000000 plus the short number,
 * beyond the int range. Detail 701 and payment bill 901 share a bank check flag, so matching 701
 * also marks that bill.
 */
package kd.tmc.bei.formplugin.elec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Console;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.BillList;

class ReceiptMatchTest {
    /**
     * Account ids, also above the int range.
     */
    private static final long A1 = 10000000041L, A2 = 10000000042L, A3 = 10000000043L;

    @BeforeEach
    void data() {
        Host.reset();
        Host.out = null;
        run("user 1 100", "data bos_org {\"id\": 100, \"name\": \"ACME\"}", "data bd_currency {\"id\": 7, \"number\": \"CNY\"}",
                "data bd_finorginfo {\"id\": 31, \"name\": \"CMB\"}");
        for (long account : new long[]{A1, A2, A3}) {
            run("data bd_accountbanks {\"id\": " + account + ", \"company\": 100, \"bank\": 31, \"currency\": [7]}");
        }
        // Receipts 801, 805 and 806 carry detail ids: 801 and 805 name the stored details 701 and
        // 706, while 806 names none. Receipt 807 has a file flag and no amount.
        receipt(801, A1, "2026-12-01", "\"debitamount\": 100, \"detailid\": \"D701\"");
        receipt(802, A1, "2026-12-02", "\"creditamount\": 300");
        receipt(803, A2, "2026-12-03", "\"debitamount\": 50");
        receipt(804, A2, "2026-12-03", "\"debitamount\": 70");
        receipt(805, A1, "2026-12-04", "\"debitamount\": 60, \"detailid\": \"D706\"");
        receipt(806, A1, "2026-12-05", "\"creditamount\": 40, \"detailid\": \"D806\"");
        receipt(807, A2, "2026-12-06", "\"fileflag\": true");
        // A3's detail 705 has no selected receipt on its account, and 709 is already matched; both
        // stay out of the detail list.
        detail(701, A1, "2026-12-01", "\"debitamount\": 100, \"bankcheckflag\": \"BC701\"");
        detail(702, A1, "2026-12-02", "\"creditamount\": 200");
        detail(703, A1, "2026-12-02", "\"creditamount\": 100");
        detail(704, A2, "2026-12-03", "\"debitamount\": 120");
        detail(705, A3, "2026-12-03", "\"debitamount\": 10");
        detail(706, A1, "2026-12-04", "\"debitamount\": 60");
        detail(707, A2, "2026-12-06", "\"debitamount\": 80");
        detail(708, A2, "2026-12-06", "\"debitamount\": 20");
        detail(709, A1, "2026-12-01", "\"debitamount\": 100, \"ismatchereceipt\": true");
        // The list must be open before the selection, because select and op match act on the
        // current list.
        run("data cas_paybill {\"id\": 901, \"bankcheckflag\": \"BC701\"}", "list bei_elecreceipt");
        StringBuilder select = new StringBuilder("select");
        // Selects receipts 801–807 by their full ids.
        for (int n = 801; n <= 807; n++) {
            select.append(' ').append(10000000000L + n);
        }
        run(select.toString(), "op match");
    }

    /**
     * Stores a receipt with bill number ERn and receipt number Rn on the given account and day;
     * the amounts JSON is inserted as it is.
     */
    private static void receipt(int n, long account, String day, String amounts) {
        run("data bei_elecreceipt {\"id\": " + (10000000000L + n) + ", \"billno\": \"ER" + n + "\", \"receiptno\": \"R" + n
                + "\", \"company\": 100, \"accountbank\": " + account + ", \"currency\": 7, \"bizdate\": \"" + day + "\", " + amounts + "}");
    }

    /**
     * Stores a detail with bill number TDn and detailid Dn; a receipt's detailid points at a
     * detail through this value.
     */
    private static void detail(int n, long account, String day, String amounts) {
        run("data bei_transdetail {\"id\": " + (10000000000L + n) + ", \"billno\": \"TD" + n + "\", \"detailid\": \"D" + n
                + "\", \"company\": 100, \"accountbank\": " + account + ", \"currency\": 7, \"bizdate\": \"" + day + "\", " + amounts + "}");
    }

    private static void run(String... lines) {
        for (String line : lines) {
            Console.run(line);
        }
    }

    private static String lastMessage() {
        return Host.messages().get(Host.messages().size() - 1);
    }

    /**
     * Bill numbers in the named list control of the current form, in display order.
     */
    private static List<String> billnos(String listKey) {
        BillList list = Host.current().getControl(listKey);
        return list.getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList());
    }

    /**
     * Loads by short number after adding the shared id offset.
     */
    private static DynamicObject load(String entity, int n) {
        return Store.load(entity, 10000000000L + n);
    }

    @Test
    void candidatesFollowTheReceiptsAccountsAndOptions() {
        // A1's receipts come before A2's, newest date first within each account, so index 0 is
        // ER806 and index 3 is ER801.
        assertEquals(Arrays.asList("ER806", "ER805", "ER802", "ER801", "ER807", "ER803", "ER804"), billnos("billlistap_elec"));
        assertFalse(billnos("billlistap_tran").contains("TD705"));
        assertFalse(billnos("billlistap_tran").contains("TD709"));
        // ER801 is A1's debit of 100 on 2026-12-01, so A1's open details are listed, newest first.
        // Exact amount keeps only TD701, and exact date on ER802 (2026-12-02) keeps TD702 and
        // TD703.
        run("check billlistap_elec 3");
        assertEquals(Arrays.asList("TD706", "TD702", "TD703", "TD701"), billnos("billlistap_tran"));
        run("set moneyexactmatch true");
        assertEquals(Arrays.asList("TD701"), billnos("billlistap_tran"));
        run("set moneyexactmatch false", "set bizdateexactmatch true", "check billlistap_elec 2");
        assertEquals(Arrays.asList("TD702", "TD703"), billnos("billlistap_tran"));
    }

    @Test
    void withoutItsReceiptsTheFormListsNoDetailsAndItsOptionsStillWork() {
        // The id 99 names no stored receipt.
        run("open bei_receiptmatch {\"ids\": \"[99]\"}");
        assertEquals(Arrays.asList(), billnos("billlistap_tran"));
        run("set moneyexactmatch true");
        assertEquals(Arrays.asList(), billnos("billlistap_tran"));
    }

    @Test
    void handMatchSavesOneToOneOneToManyAndManyToOne() {
        // ER801 with TD701 is one to one; the shared check flag also marks payment bill 901 as
        // having its receipt.
        run("check billlistap_elec 3", "check billlistap_tran 3", "item handmatch");
        assertEquals("success: 匹配成功。", lastMessage());
        assertTrue(load("bei_elecreceipt", 801).getBoolean("ismatch"));
        assertEquals("R801", load("bei_transdetail", 701).getString("receiptno"));
        assertTrue(Store.load("cas_paybill", 901).getBoolean("isgetreceipt"));
        // ER802's 300 is matched against two details, TD703's 100 among them, and saved as two
        // match detail entries.
        run("check billlistap_elec 2", "check billlistap_tran 1 2", "item handmatch");
        assertEquals(2, load("bei_elecreceipt", 802).getDynamicObjectCollection("matchdetailentry").size());
        assertEquals("R802", load("bei_transdetail", 703).getString("receiptno"));
        // On the many-to-one tab, receipts 803 and 804 (50 + 70) go to TD704's 120. The detail's
        // receipt number joins both receipt numbers with ";".
        run("tab tabap multi2oneap", "check billlistap_elec_multi 4", "check billlistap_elec_multi 1 2", "check billlistap_tran_multi 2", "item handmatch");
        assertEquals("R803;R804", load("bei_transdetail", 704).getString("receiptno"));
        assertTrue(load("bei_elecreceipt", 804).getBoolean("ismatch"));
    }

    @Test
    void handMatchRefusesWhatDoesNotMatch() {
        run("item handmatch");
        assertEquals("tip: 请选择要执行的数据。", lastMessage());
        // With includematched on, TD709 is listed at index 4, after the other A1 details, and is
        // refused because it is already matched.
        run("check billlistap_elec 3", "set includematched true", "check billlistap_tran 4", "item handmatch");
        assertEquals("tip: 交易流水号为D709的交易明细已匹配电子回单，不能再次匹配。", lastMessage());
        // ER806 and ER803, which sit on different accounts, against one detail end in an error.
        run("set includematched false", "check billlistap_elec 0 5", "check billlistap_tran 0", "item handmatch");
        assertTrue(lastMessage().startsWith("error: 手工匹配失败"));
        // Two receipts against two details is refused outright.
        run("check billlistap_elec 5 6", "check billlistap_tran 0 1", "item handmatch");
        assertEquals("tip: 不允许同时多张电子回单与多张交易明细进行匹配。", lastMessage());
        run("check billlistap_elec 2", "check billlistap_tran 1", "item handmatch");
        assertTrue(lastMessage().startsWith("error: 手工匹配失败"));
        // ER807 is file-only and ER803 is not, so the mixed selection is refused; none of these
        // attempts saved anything, which leaves ER802 unmatched.
        run("check billlistap_elec 4 5", "check billlistap_tran 0", "item handmatch");
        assertEquals("tip: 已勾选电子回单数据同时包含非文件类与文件类电子回单，不能进行匹配，请检查。", lastMessage());
        assertFalse(load("bei_elecreceipt", 802).getBoolean("ismatch"));
    }

    @Test
    void aFileOnlyReceiptTakesTheDetailPickedInTheDialog() {
        // ER807 is file-only and has no amount, so matching it opens a dialog for picking the
        // detail.
        run("check billlistap_elec 4", "check billlistap_tran 0 1", "item handmatch");
        assertEquals("bei_incontainer_list", Host.current().getFormShowParameter().getFormId());
        // TD708 is picked, and its 20 becomes the receipt's debit amount; TD707 on the same day
        // stays unmatched.
        run("select " + (10000000000L + 708), "close", "click btnok");
        DynamicObject receipt = load("bei_elecreceipt", 807);
        assertTrue(receipt.getBoolean("ismatch"));
        assertEquals(0, receipt.getBigDecimal("debitamount").compareTo(new java.math.BigDecimal("20")));
        assertFalse(load("bei_transdetail", 707).getBoolean("ismatchereceipt"));
    }

    @Test
    void autoMatchPairsByRuleAndDetailsAreGeneratedFromReceipts() {
        // Auto match reports two pairs, ER805 to TD706 and ER801 to TD701, even though only ER805
        // is checked; each pair's receipt detailid names its detail.
        run("check billlistap_elec 1", "item automatch");
        assertEquals("success: 匹配完成，成功匹配2条数据。", lastMessage());
        assertEquals("R805", load("bei_transdetail", 706).getString("receiptno"));
        assertEquals("R801", load("bei_transdetail", 701).getString("receiptno"));
        // ER806's detailid D806 names no detail. Generating one creates a detail with that id,
        // source receiptgen and receipt number R806, records a bank balance of 40 and marks the
        // receipt matched.
        run("check billlistap_elec 0", "item gentrandetail");
        DynamicObject generated = Store.all("bei_transdetail").stream().filter(d -> "D806".equals(d.getString("detailid"))).findFirst().get();
        assertEquals("receiptgen", generated.getString("datasource"));
        assertEquals("R806", generated.getString("receiptno"));
        DynamicObject balance = Store.all("bei_bankbalance").get(0);
        assertEquals(0, balance.getBigDecimal("amount").compareTo(new java.math.BigDecimal("40")));
        assertTrue(load("bei_elecreceipt", 806).getBoolean("ismatch"));
    }

    @Test
    void billNumberLinkOpensTheClickedRowAndTheReceiptFileIsShown() throws Exception {
        // The link opens the bill of the clicked row 0, ER806, not the checked ER801.
        run("check billlistap_elec 3", "listlink billlistap_elec billno 0");
        assertEquals(10000000806L, ((BillShowParameter) Host.current().getFormShowParameter()).getPkId());
        // viewreceipt acts on the checked ER801, whose file path stays empty until the data
        // command below stores one.
        run("close", "op viewreceipt");
        assertEquals("tip: 电子回单ER801文件路径为空，请检查。", lastMessage());
        FileServiceFactory.getAttachmentFileService().put("/r/801.pdf", Files.readAllBytes(Paths.get("examples/receipts/receipt_income.pdf")));
        run("data bei_elecreceipt {\"id\": 10000000801, \"billno\": \"ER801\", \"receiptno\": \"R801\", \"accountbank\": " + A1 + ", \"uploadfilename\": \"/r/801.pdf\"}");
        run("op viewreceipt");
        assertEquals("bos_printpreview", Host.current().getFormShowParameter().getFormId());
        assertTrue(((String) Host.current().getFormShowParameter().getCustomParam("src")).endsWith("-receipt.pdf"));
    }
}
