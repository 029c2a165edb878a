/*
 * Exercises offline bank-detail import in the bei_betransdetail_imp list and its file-recognition
 * wizard. Statement text files are written to a JUnit temp directory, then uploaded, recognized,
 * validated and imported through Console commands. Results are read back from the wizard entry,
 * the stored bei_transdetail_file_rec records and host messages. data() seeds a user, two orgs,
 * two currencies, four bank accounts (one virtual), two recognition settings keyed by a word in
 * each template with a handler class path, four import details and one matched receipt, then opens
 * the list on a modify-date filter. recognize() is the shared way into the wizard; tests then pick
 * rows and press OK or run operations on the result.
 */
package kd.tmc.bei.formplugin.detail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Console;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class StatementImportTest {
    /**
     * Template with one %s for the account number. Nine rows come before the Account Number
     * header, whose next row holds account and currency. Under the column header come an opening
     * balance, a debit row whose undated next row continues its description, a credit, a closing
     * balance, a Report Date row and one dated row after it. Tests expect two details (1000.00 −
     * 100.00 + 250.00 = 1150.00), so continuation lines are joined and rows past Report Date are
     * dropped.
     */
    private static final String CITI = String.join("\n", "| CITIBANK N.A. | | | | | |", "| | | | | | |", "| | | | | | |",
            "| | | | | | |", "| | | | | | |", "| | | | | | |", "| | | | | | |", "| | | | | | |", "| | | | | | |",
            "| Account Number | | Currency | | | |", "| %s | | USD | | | |", "| Date | Description | Ref | Debit | Credit | Balance |",
            "| | OPENING BALANCE | | | | 1000.00 |", "| 12/01/2026 | PAYMENT | P1 | 100.00 | | |", "| | INV 001 | | | | |",
            "| 12/02/2026 | TRANSFER IN | T2 | | 250.00 | |", "| 12/02/2026 | CLOSING BALANCE | | | | 1150.00 |",
            "| Report Date | 12/03/2026 | | | | |", "| 12/05/2026 | AFTER REPORT | | 9.00 | | |");
    /**
     * %s fills the debit total. The header states two debits and one credit of 500.00. After the
     * form feed come debits of 200.00 and 100.00 (sum 300.00) and a credit of 500.00, so passing
     * "301.00" makes the debit-total check fail.
     */
    private static final String OCBC = "OCBC Daily Statement of Account\n Account Number  \n8880002 - SGD\n Debits\n2\nTotal\n%s\n"
            + " Credits\n1\nTotal\n500.00\n\f| 01 Dec 2026 | A | | 200.00 | | 1,800.00 |\n| 02 Dec 2026 | B | | 100.00 | | 1,700.00 |\n"
            + "| 03 Dec 2026 | C | | | 500.00 | 2,200.00 |\n";

    /**
     * A new directory per test, which JUnit removes afterwards; file() writes statements into it.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void data() {
        Host.reset();
        Host.out = null;
        // User 1 works in org 100. Accounts 41, 42 and 44 belong to 100 and 43 to 200; 44 is
        // virtual. Detail 601 is an import with recfile REC001, 602 was generated from receipt
        // R001, which 701 matches back to 602, 603 came from the bank, and 604 sits on the virtual
        // account.
        run("user 1 100",
                "data bos_org {\"id\": 100, \"name\": \"HQ\"}",
                "data bos_org {\"id\": 200, \"name\": \"SH\"}",
                "data bd_currency {\"id\": 8, \"number\": \"USD\"}",
                "data bd_currency {\"id\": 9, \"number\": \"SGD\"}",
                "data bd_accountbanks {\"id\": 41, \"bankaccountnumber\": \"6225001\", \"company\": 100}",
                "data bd_accountbanks {\"id\": 42, \"bankaccountnumber\": \"8880002\", \"company\": 100}",
                "data bd_accountbanks {\"id\": 43, \"bankaccountnumber\": \"7770003\", \"company\": 200}",
                "data bd_accountbanks {\"id\": 44, \"bankaccountnumber\": \"V001\", \"company\": 100, \"isvirtual\": true}",
                "data bei_ocrbankstate_set {\"name\": \"CITI\", \"keyword\": \"CITIBANK\", \"execlasspath\": \"kd.tmc.bei.formplugin.detail.bank.CITIBankTransDetailDeal\", \"enable\": \"1\"}",
                "data bei_ocrbankstate_set {\"name\": \"OCBC\", \"keyword\": \"OCBC\", \"execlasspath\": \"kd.tmc.bei.formplugin.detail.bank.OCBCBankTransDetailDeal\", \"enable\": \"1\"}",
                "data bei_betransdetail_imp {\"id\": 601, \"accountbank\": 41, \"datasource\": \"imp\", \"recfile\": \"REC001\", \"modifytime\": \"2026-12-01\"}",
                "data bei_betransdetail_imp {\"id\": 602, \"accountbank\": 41, \"datasource\": \"receiptgen\", \"ismatchereceipt\": true, \"receiptno\": \"R001\", \"modifytime\": \"2026-12-01\"}",
                "data bei_betransdetail_imp {\"id\": 603, \"accountbank\": 41, \"datasource\": \"frombank\", \"modifytime\": \"2026-12-01\"}",
                "data bei_betransdetail_imp {\"id\": 604, \"accountbank\": 44, \"datasource\": \"imp\", \"modifytime\": \"2026-12-01\"}",
                "data bei_elecreceipt {\"id\": 701, \"receiptno\": \"R001\", \"ismatch\": true, \"matchtype\": \"hand\", \"detailid\": \"602\"}",
                "list bei_betransdetail_imp", "filter modifytime 2026-12-01 2026-12-01");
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

    /**
     * Writes the text as UTF-8 under the temp dir and returns the path string used in upload
     * commands.
     */
    private String file(String name, String text) throws IOException {
        Path path = dir.resolve(name);
        Files.write(path, text.getBytes(StandardCharsets.UTF_8));
        return path.toString();
    }

    /** Opens the wizard, uploads the files, recognizes them; returns the wizard. */
    private FormView recognize(String... paths) {
        // filerec makes the wizard current. Each path is attached to attachmentpanelap, then
        // btnupload starts recognition, and one progress tick lets it finish before callers read
        // the results.
        run("op filerec");
        FormView wizard = Host.current();
        for (String path : paths) {
            run("upload " + path + " attachmentpanelap");
        }
        run("click btnupload", "tick progressbarap");
        return wizard;
    }

    /**
     * Reads one field from every entryentity row of the form, in row order.
     */
    private static List<String> column(FormView form, String field) {
        return form.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    /**
     * First stored recognition record with the given request id, or null. Tests look up "OCR1",
     * the record of the first file recognized in that test.
     */
    private static DynamicObject fileRec(String requestId) {
        return Store.all("bei_transdetail_file_rec").stream().filter(r -> requestId.equals(r.getString("requestid"))).findFirst().orElse(null);
    }

    @Test
    void importListHidesBankRowsAndChecksTheRecognitionLog() {
        // Only 601 and 602 are listed; 603 (datasource frombank) and 604 (virtual account 44) are
        // not.
        ListView list = (ListView) Host.current();
        assertEquals(Arrays.asList(601L, 602L), list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        run("filter company.name 100");
        // With company 100 filtered, the account filter offers 41 and 42: 43 belongs to org 200
        // and virtual 44 is left out.
        assertEquals(Arrays.asList("41", "42"), ((CommonFilterColumn) list.getFilterColumns().get(1)).getComboItems().stream()
                .map(ComboItem::getValue).collect(Collectors.toList()));
        // tblrecfilelog needs exactly one selected row, and that row must come from file
        // recognition; 602 came from a receipt and is refused.
        run("item tblrecfilelog");
        assertEquals("tip: 请勾选离线明细数据。", lastMessage());
        run("select 601 602", "item tblrecfilelog");
        assertEquals("tip: 请选择一条离线明细数据。", lastMessage());
        run("select 602", "item tblrecfilelog");
        assertEquals("tip: 非文件识别导入的离线明细，无导入日志。", lastMessage());
        // Deleting 602 unlinks its receipt: 701 loses ismatch and detailid.
        run("op delete");
        DynamicObject receipt = Store.load("bei_elecreceipt", 701);
        assertEquals(false, receipt.getBoolean("ismatch"));
        assertNull(receipt.get("detailid"));
        run("op autoupdateamount");
        // autoupdateamount opens a form that gets the user's company ids as strings.
        assertEquals(Arrays.asList("100"), Host.current().getFormShowParameter().getCustomParam("companyIdList"));
        // 601 has a recfile, so its log opens as a bei_transdetail_file_log list.
        run("return {}", "select 601", "item tblrecfilelog");
        assertEquals("bei_transdetail_file_log", ((ListView) Host.current()).getBillFormId());
    }

    @Test
    void aDeleteOfRowsWithoutLinkedReceiptsUnlinksNoEarlierReceipt() {
        // 605 is deleted before receipt 702 exists. Then 702 is created already matched to detail
        // 606, and 601, which has no receipt, is deleted. 702 must stay matched, so a delete only
        // unlinks receipts of the rows it removes.
        run("data bei_betransdetail_imp {\"id\": 605, \"accountbank\": 41, \"datasource\": \"receiptgen\", \"ismatchereceipt\": true, \"receiptno\": \"R002\"}",
                "select 605", "op delete", "data bei_elecreceipt {\"id\": 702, \"receiptno\": \"R002\", \"ismatch\": true, \"detailid\": \"606\"}",
                "select 601", "op delete");
        assertTrue(Store.load("bei_elecreceipt", 702).getBoolean("ismatch"));
    }

    @Test
    void filesAreRecognizedCheckedAndImported() throws IOException {
        FormView wizard = recognize(file("citi.txt", String.format(CITI, "6225001")), file("memo.txt", "memo\nno statement here"));
        // The template with known account 6225001 succeeds (S) and the memo fails (F); the summary
        // counts one failure.
        assertEquals(Arrays.asList("S", "F"), column(wizard, "status"));
        assertEquals("1张识别失败。", wizard.getModel().getValue("failure"));
        // btnok checks in order: nothing selected, then only failed files selected. With row 0
        // included it opens bei_transdetail_file_proc, where one tick finishes the import and
        // returns to the list.
        run("rows entryentity", "click btnok");
        assertEquals("tip: 请选择需要导入的数据后操作。", lastMessage());
        run("rows entryentity 1", "click btnok");
        assertEquals("tip: 没有识别成功的文件，无需导入。", lastMessage());
        run("rows entryentity 0 1", "click btnok");
        FormView progress = Host.current();
        assertEquals("bei_transdetail_file_proc", progress.getFormShowParameter().getFormId());
        run("tick progressbarap");
        assertEquals("success: 导入成功。", lastMessage());
        assertTrue(Host.current() instanceof ListView);
    }

    @Test
    void cancellingTheImportStopsTheTask() throws IOException {
        recognize(file("citi.txt", String.format(CITI, "6225001")));
        // The import is started between hold and resume and is cancelled, with yes confirmed,
        // before the task can finish. It ends with a failure message and no progress key left in
        // that page's cache.
        run("rows entryentity 0", "hold", "click btnok");
        String pageId = Host.current().getPageId();
        run("op cancelimport", "answer yes", "resume");
        assertEquals("error: 导入失败。", lastMessage());
        assertNull(new PageCache(pageId).get("progress"));
    }

    @Test
    void failedFilesAreListedAndCounted() throws IOException {
        // Binary bytes are rejected as neither PDF nor text, and a plain memo also fails, so the
        // summary counts 2.
        FormView wizard = recognize(file("scan.bin", "\0\1"), file("memo.txt", "memo"));
        assertEquals(Arrays.asList("F", "F"), column(wizard, "status"));
        assertEquals("文件无法识别：不是PDF或文本文件。", column(wizard, "failurereason").get(0));
        assertEquals("2张识别失败。", wizard.getModel().getValue("failure"));
    }

    @Test
    void citiRowsBecomeDetailsUntilTheReportDate() throws IOException {
        // The second file's account 9999 is unknown and fails with that reason. OCR1's first row
        // joins PAYMENT with its continuation line (debit 100.00), and the credit row carries the
        // closing balance 1150.00.
        recognize(file("citi.txt", String.format(CITI, "6225001")), file("other.txt", String.format(CITI, "9999")));
        DynamicObjectCollection rows = fileRec("OCR1").getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        assertEquals("PAYMENT INV 001", rows.get(0).getString("description"));
        assertEquals(0, new BigDecimal("100.00").compareTo(rows.get(0).getBigDecimal("debitamount")));
        assertEquals(0, new BigDecimal("1150.00").compareTo(rows.get(1).getBigDecimal("transbalance")));
        assertEquals("校验通过", fileRec("OCR1").getString("accountvalidate"));
        assertEquals("花旗银行账号：9999在系统中未找到。", column((FormView) Host.current(), "failurereason").get(1));
    }

    @Test
    void citiGroupedAmountsPageNumbersAndShortPagesAreRead() throws IOException {
        // Variant with a page-number row inserted before the credit, comma-grouped amounts and a
        // short extra page after a form feed. The page row adds no detail, "1,250.00" parses to
        // 1250, and 1000 − 100 + 1250 = 2150 is the closing balance.
        String citi = String.format(CITI, "6225001").replace("| 12/02/2026 | TRANSFER IN | T2 | | 250.00 | |",
                "| PAGE 1 / 2 | | | | | |\n| 12/02/2026 | TRANSFER IN | T2 | | 1,250.00 | |").replace("1150.00", "2,150.00");
        FormView wizard = recognize(file("citi.txt", citi + "\f| CITIBANK N.A. | |"));
        assertEquals("S", column(wizard, "status").get(0));
        DynamicObjectCollection rows = fileRec("OCR1").getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        assertEquals(0, new BigDecimal("1250").compareTo(rows.get(1).getBigDecimal("creditamount")));
        assertEquals(0, new BigDecimal("2150").compareTo(rows.get(1).getBigDecimal("transbalance")));
    }

    @Test
    void statementsWithoutTheirAccountOrCurrencyHeaderFailWithTheReason() throws IOException {
        // Renaming the Currency header leaves the code empty, so the reason quotes an empty code.
        // The second text has no Account Number block, so its account is reported as missing.
        FormView wizard = recognize(file("citi.txt", String.format(CITI, "6225001").replace("| Currency |", "| Ccy |")),
                file("ocbc.txt", "OCBC\n| 01 Dec 2026 | A | | 200.00 | | 1,800.00 |"));
        assertEquals(Arrays.asList("系统中不存在货币代码为“”的币种。", "华侨银行账号：不存在。"), column(wizard, "failurereason"));
    }

    @Test
    void ocbcTotalsAndDuplicatesAreChecked() throws IOException {
        // A stored detail on account 42 with the same currency, business date, credit 500 and
        // balance 2200 as the third statement row makes that row a duplicate.
        run("data bei_transdetail {\"accountbank\": 42, \"currency\": 9, \"bizdate\": \"2026-12-03\", \"creditamount\": 500, \"transbalance\": 2200}");
        FormView wizard = recognize(file("ocbc.txt", String.format(OCBC, "301.00")));
        // All three rows are read. Pre-validation joins both findings with a newline (300.00
        // against the stated 301.00, plus the duplicate), yet the recognition status stays S.
        assertEquals(3, fileRec("OCR1").getDynamicObjectCollection("entryentity").size());
        assertEquals("校验不通过，借方明细汇总金额与借方总金额不一致。\n校验不通过，存在重复数据。", column(wizard, "prevalidate").get(0));
        assertEquals("S", column(wizard, "status").get(0));
    }

    @Test
    void logPreviewsTheOriginalFileAndViewDetailOpensTheRecognizedData() throws IOException {
        String path = file("citi.txt", String.format(CITI, "6225001"));
        recognize(path);
        // viewdetail on row 0 opens the recognized data with request id OCR1 as the file
        // parameter.
        run("rows entryentity 0", "op viewdetail");
        assertEquals("OCR1", Host.current().getFormShowParameter().getCustomParam("file"));
        // After the detail and wizard are closed, log 801 is seeded with billno REC001, which is
        // 601's recfile. Viewing it places the file in the temp file cache, and its bytes must
        // equal the uploaded file.
        run("close", "close", "data bei_transdetail_file_log {\"id\": 801, \"billno\": \"REC001\", \"fileurl\": \"/importfile/1/citi.txt\"}",
                "select 601", "item tblrecfilelog", "select 801", "op viewrecfile");
        String src = Host.current().getFormShowParameter().getCustomParam("src");
        assertArrayEquals(Files.readAllBytes(java.nio.file.Paths.get(path)),
                Metadata.readAll(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(src)));
    }

    @Test
    void electronicStatementsGetTheirAccountPeriodAndCheck() throws IOException {
        // A stored detail equal to the template's debit row exists before the wizard opens for
        // bei_elecstatement. That form shows account, currency and a year-month period; the
        // pre-check is F, so OK refuses the file by name.
        run("data bei_transdetail {\"accountbank\": 41, \"currency\": 8, \"bizdate\": \"2026-12-01\", \"debitamount\": 100, \"description\": \"PAYMENT INV 001\"}",
                "open bei_transdetail_file_impl {\"entityName\": \"bei_elecstatement\"}",
                "upload " + file("citi.txt", String.format(CITI, "6225001")) + " attachmentpanelap", "click btnupload", "tick progressbarap");
        FormView wizard = Host.current();
        DynamicObject row = wizard.getModel().getEntryEntity("entryentity").get(0);
        assertEquals("6225001", row.getString("accno"));
        assertEquals("USD", row.getString("currency"));
        assertEquals("2026-12", row.getString("period"));
        assertEquals("F", row.getString("prestatus"));
        run("rows entryentity 0", "click btnok");
        assertEquals("tip: 文件“citi.txt”校验未通过，无法导入。", lastMessage());
    }
}
