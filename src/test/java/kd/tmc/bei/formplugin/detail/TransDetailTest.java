/*
 * Covers the bei_transdetail list and its operations through Console commands. These are the flag
 * operations, the bank-withholding dialog with optional pay bill, drill-down from a bank balance,
 * account sync, billno update and restore, pay-bill permissions, refund handling with its mark
 * log, and the hyperlink list's preset filters. data() grants user 1 the same permission item in
 * orgs 100 and 200 and seeds two bd_finorgtype and two bd_finorginfo records, three accounts, four
 * details and payment type 61, then opens the list. Assertions read records back through
 * Store.load, so they check what the operations stored, not only what the page shows.
 */
package kd.tmc.bei.formplugin.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Console;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class TransDetailTest {
    @BeforeEach
    void data() {
        Host.reset();
        Host.out = null;
        // Accounts 41 and 45 have a bank interface, 42 does not. Among the details, 503 has debit
        // 0, 502 already has receredtype 3 and billno TD502, and 504 in org 200 is already
        // withheld.
        run("user 1 100",
                "data bos_org {\"id\": 100, \"name\": \"HQ\", \"fisbankroll\": true}",
                "data bos_org {\"id\": 200, \"name\": \"SH\", \"fisbankroll\": true}",
                "grant 1 100 bei bei_transdetail 47150e89000000ac",
                "grant 1 200 bei bei_transdetail 47150e89000000ac",
                "data bd_finorgtype {\"id\": 1, \"type\": \"1\"}",
                "data bd_finorgtype {\"id\": 2, \"type\": \"2\"}",
                "data bd_finorginfo {\"id\": 31, \"name\": \"CMB\", \"finorgtype\": 1}",
                "data bd_finorginfo {\"id\": 32, \"name\": \"UNION\", \"finorgtype\": 2}",
                "data bd_accountbanks {\"id\": 41, \"bankaccountnumber\": \"6225001\", \"company\": 100, \"bank\": 31, \"issetbankinterface\": true}",
                "data bd_accountbanks {\"id\": 42, \"bankaccountnumber\": \"6225002\", \"company\": 100, \"bank\": 31}",
                "data bd_accountbanks {\"id\": 45, \"bankaccountnumber\": \"6225009\", \"company\": 200, \"bank\": 31, \"issetbankinterface\": true}",
                "data bei_transdetail {\"id\": 501, \"detailid\": \"D501\", \"company\": 100, \"bank\": 31, \"accountbank\": 41, \"bizdate\": \"2026-12-01\", \"debitamount\": 100, \"receredtype\": \"0\"}",
                "data bei_transdetail {\"id\": 502, \"billno\": \"TD502\", \"detailid\": \"D502\", \"company\": 100, \"bank\": 31, \"accountbank\": 41, \"bizdate\": \"2026-12-02\", \"debitamount\": 200, \"receredtype\": \"3\"}",
                "data bei_transdetail {\"id\": 503, \"company\": 100, \"bank\": 31, \"accountbank\": 41, \"bizdate\": \"2026-12-02\", \"debitamount\": 0, \"receredtype\": \"0\"}",
                "data bei_transdetail {\"id\": 504, \"company\": 200, \"bank\": 31, \"accountbank\": 45, \"bizdate\": \"2026-12-02\", \"debitamount\": 80, \"isbankwithholding\": true, \"receredtype\": \"0\"}",
                "data cas_paymenttype {\"id\": 61, \"ispartpayment\": false}",
                "list bei_transdetail");
    }

    private static void run(String... lines) {
        for (String line : lines) {
            Console.run(line);
        }
    }

    /**
     * Callers expect at least one message; on an empty list get(-1) throws
     * IndexOutOfBoundsException.
     */
    private static String lastMessage() {
        return Host.messages().get(Host.messages().size() - 1);
    }

    private static DynamicObject detail(long id) {
        return Store.load("bei_transdetail", id);
    }

    /**
     * Primary keys in row order, for comparing with expected id lists.
     */
    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void flagOperationsSetTheirFlagsOnTheSelectedRows() {
        // transdown sets istransdown and recered sets receredtype to "3" on each selected row; the
        // cancel operations undo both, and receredtype returns to "0".
        run("select 501 503", "op transdown", "op recered");
        assertTrue(detail(501).getBoolean("istransdown"));
        assertTrue(detail(503).getBoolean("istransdown"));
        assertEquals("3", detail(503).getString("receredtype"));
        run("op canceltransdown", "op cancelrecered");
        assertFalse(detail(501).getBoolean("istransdown"));
        assertEquals("0", detail(503).getString("receredtype"));
    }

    @Test
    void bankWithholdingIsConfirmedThroughTheDialogAndGeneratesThePayBill() {
        // Withholding 501 opens bei_ackbankhold. With istopay on, OK throws KDBizException naming
        // both empty fields in one message until they are filled.
        run("select 501", "op bankwithholding", "set istopay true");
        FormView dialog = Host.current();
        assertEquals("bei_ackbankhold", dialog.getFormShowParameter().getFormId());
        KDBizException refused = assertThrows(KDBizException.class, () -> run("op btnok"));
        assertEquals("付款类型不能为空。收款人类型不能为空", refused.getMessage());
        // Choosing payment type 61 fills payeetype with "other", so OK passes; 501 becomes
        // withheld with receredtype "3".
        run("set paymenttype 61");
        assertEquals("other", dialog.getModel().getValue("payeetype"));
        run("op btnok", "close");
        assertEquals("success: 确认代扣成功。", lastMessage());
        assertTrue(detail(501).getBoolean("isbankwithholding"));
        assertEquals("3", detail(501).getString("receredtype"));
    }

    @Test
    void withholdingRefusesWithheldOrZeroDebitRowsAndConfirmedOnesAsPayBills() {
        // The tip gives list positions: in row order 501–504, 503 (zero debit) is 3 and 504
        // (already withheld) is 4. The list stays current, so no dialog opens.
        run("select 501 503 504", "op bankwithholding");
        assertEquals("tip: 序号[3, 4]银行代扣为否且银行下拨为否且付款金额不等于0的记录才允许代扣确认。", lastMessage());
        assertTrue(Host.current() instanceof ListView);
        // a detail already confirmed gets no pay bill
        run("select 501 502", "op bankwithholding", "set istopay true", "set paymenttype 61", "op btnok", "close");
        // Because 502 is already confirmed, the batch is refused and 501 stays unwithheld.
        assertTrue(lastMessage().startsWith("tip: 交易明细“[2]”为“已确认”状态"));
        assertFalse(detail(501).getBoolean("isbankwithholding"));
        // without a pay bill the rows are only marked as withheld
        run("select 501", "op bankwithholding", "op btnok", "close");
        // receredtype stays "0" here, unlike the pay-bill path above where it became "3".
        assertTrue(detail(501).getBoolean("isbankwithholding"));
        assertEquals("0", detail(501).getString("receredtype"));
    }

    @Test
    void listDrillsDownFromABalanceAndSyncsTheFilteredAccounts() {
        // Balance 901 on account 41 drills into that account's details of the balance date, 502
        // and 503; 501 is a day earlier and is left out.
        run("data bei_bankbalance {\"id\": 901, \"company\": 100, \"bank\": 31, \"accountbank\": 41, \"bizdate\": \"2026-12-02\"}",
                "list bei_bankbalance", "select 901", "op transdetail");
        assertEquals(Arrays.asList(502L, 503L), ids(((ListView) Host.current()).getRows()));
        // The bank-name F7 lists 31 only, the bank of every seeded account.
        run("close", "close", "filterf7 accountbank.bank.name");
        assertEquals(Collections.singletonList(31L), ids(((ListView) Host.current()).getRows()));
        // With company 200 filtered, sync gets only 45, the org's account with a bank interface.
        run("close", "filter company.id 200", "item synctrans");
        assertEquals(Collections.singletonList(45L), Host.current().getFormShowParameter().getCustomParam("accountBankIds"));
        // update fills an empty billno from detailid (501 gets D501). returndate clears it again
        // while 502 keeps TD502.
        run("close", "item update");
        assertEquals("D501", detail(501).getString("billno"));
        run("item returndate");
        assertNull(detail(501).getString("billno"));
        assertEquals("TD502", detail(502).getString("billno"));
    }

    @Test
    void syncKeepsTheAccountFilterWhileTheCompanyFilterIsUnchanged() {
        // Account 46 in org 100 also has an interface, yet sync passes only the filtered 41, and a
        // second sync with the same company filter keeps it.
        run("data bd_accountbanks {\"id\": 46, \"company\": 100, \"bank\": 31, \"issetbankinterface\": true}",
                "filter company.id 100", "filter accountbank.id 41", "item synctrans");
        assertEquals(Collections.singletonList(41L), Host.current().getFormShowParameter().getCustomParam("accountBankIds"));
        run("close", "item synctrans");
        assertEquals(Collections.singletonList(41L), Host.current().getFormShowParameter().getCustomParam("accountBankIds"));
    }

    @Test
    void generatingBillsNeedsTheCasPermissionInTheOrg() {
        // The cas permission must be granted in the selected row's org. Granting it in 200 still
        // refuses, while granting it in 100, 501's org, lets the operation run without a new
        // message.
        run("select 501", "op tblgenpaybill");
        assertTrue(lastMessage().startsWith("tip: 很抱歉！您没有[交易明细]的操作[生成付款单]的功能权限"));
        run("grant 1 200 cas bei_betransdetail_imp 06V7DKO=Y6M7", "op tblgenpaybill");
        assertTrue(lastMessage().startsWith("tip: 很抱歉！"));
        int shown = Host.messages().size();
        run("grant 1 100 cas bei_betransdetail_imp 06V7DKO=Y6M7", "op tblgenpaybill");
        assertEquals(shown, Host.messages().size());
    }

    @Test
    void renoteNeedsOneRowAndMarksAreLoggedWithCas() {
        // torenote takes exactly one row. For 502 it passes detailId 502, and after "success"
        // returns, markrenote logs the billno, operation and result in cas_renotemarklog.
        run("select 501 502", "op torenote");
        assertEquals("tip: 请选择一笔退票流水进行退票处理。", lastMessage());
        run("select 502", "op torenote");
        assertEquals((Object) 502L, Host.current().getFormShowParameter().getCustomParam("detailId"));
        run("return \"success\"", "op markrenote");
        assertEquals("success: 退票处理成功。", Host.messages().get(Host.messages().size() - 1));
        DynamicObject log = Store.all("cas_renotemarklog").get(0);
        assertEquals("TD502", log.getString("billno"));
        assertEquals("markrenote", log.getString("operate"));
        assertEquals("success", log.getString("result"));
    }

    @Test
    void hyperlinkListPresetsItsFiltersFromTheCustomParams() {
        // The custom params preset company 100, account 41 and a one-day bizdate range, which
        // gives 502 and 503. The list also hides tbltransup and offers no bank.* filter column.
        run("list bei_transdetail_hyperlink {\"company.id\": [100], \"accountbank.id\": [41], \"bizdate\": [\"2026-12-02\", \"2026-12-02\"]}");
        ListView list = (ListView) Host.current();
        assertEquals(Arrays.asList(502L, 503L), ids(list.getRows()));
        assertTrue(list.getHiddenKeys().contains("tbltransup"));
        assertFalse(list.getFilterColumns().stream().anyMatch(c -> c.getFieldName().startsWith("bank.")));
    }
}
