/*
 * Drives the electronic receipt forms end to end by feeding text commands to the test host's
 * console, then asserting on the current form, its messages and the stored records. Each test
 * starts on the receipt list that the shared setup opens last. The OCR import wizard is followed
 * from upload through recognition, pre-validation, confirmation and import. The tests also cover
 * editing a receipt bill, previewing its PDF or OFD file, matching and scanning from the list, the
 * online sync dialog's date checks, and printing a receipt as an image. Setup grants the login
 * user org 100 only, so account 6225001 sits in a permitted org and 6225002 does not.
 */
package kd.tmc.bei.formplugin.elec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ofdrw.layout.OFDDoc;
import org.ofdrw.layout.element.Paragraph;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Console;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.print.core.data.DataRowSet;

class ElecReceiptTest {
    /**
     * Text receipt template whose single placeholder is the payer account. Tests fill in an
     * account number and sometimes delete one line to leave a field missing. Its OUT trade of
     * 1,200.00 is stored as a debit amount of 1200, and its serial number S1 and reference REF1
     * are the values the duplicate test's stored receipt repeats.
     */
    private static final String PAY = "Trade Type: OUT\nTrade Date: 2026-12-01 10:30:00\nAmount: 1,200.00\nCurrency: CNY\n"
            + "Payer Account: %s\nPayee Account: 9990001\nPayee Name: SUPPLIER A\nSerial No: S1\nReference: REF1\n";

    /**
     * JUnit gives each test a fresh directory, so files written by file() never carry over from
     * one test to the next.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void data() {
        // Clears whatever the previous test left, so the commands below build the whole starting
        // state; the list opened last is the form that each test's first op acts on.
        Host.reset();
        Host.out = null;
        // Accounts 41 and 42 differ in org and in their receipt function's predicted date
        // (2026-01-01 and 2099-01-01); the pre-validation and sync tests depend on both
        // differences.
        run("user 1 100",
                "data bos_user {\"id\": 1, \"phone\": \"13800000000\"}",
                "data bos_org {\"id\": 100, \"name\": \"ACME\", \"fisbankroll\": true}",
                "data bos_org {\"id\": 200, \"name\": \"OTHER\", \"fisbankroll\": true}",
                "grant 1 100 bei bei_elecreceipt 47150e89000000ac",
                "data bd_currency {\"id\": 7, \"number\": \"CNY\"}",
                "data bd_finorginfo {\"id\": 31, \"name\": \"CMB\"}",
                "data bd_accountbanks {\"id\": 41, \"bankaccountnumber\": \"6225001\", \"company\": 100, \"bank\": 31, \"currency\": [7], \"acctstatus\": \"normal\", \"issetbankinterface\": true, \"entry\": [{\"e_bankfunction\": \"receipt\", \"e_predictdate\": \"2026-01-01\"}]}",
                "data bd_accountbanks {\"id\": 42, \"bankaccountnumber\": \"6225002\", \"company\": 200, \"bank\": 31, \"currency\": [7], \"acctstatus\": \"normal\", \"issetbankinterface\": true, \"entry\": [{\"e_bankfunction\": \"receipt\", \"e_predictdate\": \"2099-01-01\"}]}",
                "list bei_elecreceipt");
    }

    /**
     * Commands run strictly in order, and each one acts on whatever form the previous command left
     * current.
     */
    private static void run(String... lines) {
        for (String line : lines) {
            Console.run(line);
        }
    }

    /**
     * Messages read as "kind: text", such as "tip: ..." or "success: ...". Calling this before any
     * message exists asks for index -1 and throws IndexOutOfBoundsException.
     */
    private static String lastMessage() {
        return Host.messages().get(Host.messages().size() - 1);
    }

    /**
     * Writes the text as UTF-8 into this test's temp directory and returns the path that an upload
     * command needs.
     */
    private String file(String name, String text) throws IOException {
        Path path = dir.resolve(name);
        Files.write(path, text.getBytes(StandardCharsets.UTF_8));
        return path.toString();
    }

    /** Opens the OCR wizard from the list, uploads the files and recognizes them. */
    private FormView recognize(String... paths) {
        run("op importimage");
        for (String path : paths) {
            run("upload " + path + " attachmentpanelap");
        }
        // The progress bar is ticked once after op ocr, before the caller reads the wizard's rows;
        // the wizard is still the current form at that point.
        run("op ocr", "tick progressbarap");
        return Host.current();
    }

    /**
     * Reads one field from every wizard row, in row order; asserts compare whole lists, so row
     * order is part of the result.
     */
    private static List<String> column(FormView form, String field) {
        return form.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    @Test
    void recognizedReceiptsAreCheckedAndImportedWithBillNumbers() throws IOException {
        // With nothing uploaded, op ocr only shows a tip; the empty wizard is closed so that
        // recognize() can open it again from the list.
        run("op importimage", "op ocr");
        assertEquals("tip: 请上传数据文件后操作。", lastMessage());
        run("close");
        // One plain-text pay receipt and one OFD income example, both on account 6225001 in org
        // 100, so both rows pass pre-validation.
        FormView wizard = recognize(file("pay.txt", String.format(PAY, "6225001")), "examples/receipts/receipt_income.ofd");
        assertEquals(Arrays.asList("S", "S"), column(wizard, "prestatus"));
        assertEquals(Arrays.asList("6225001", "6225001"), column(wizard, "accountbank"));
        // The import acts on the rows picked with "rows", and answering yes confirms the import
        // prompt.
        run("op check", "op next", "rows entryentity 0 1", "op importreceipt", "answer yes");
        assertEquals("success: 回单导入成功。", lastMessage());
        // Each imported row gets its own bill number in row order, written back into the wizard
        // rows.
        assertEquals(Arrays.asList("ELECRECEIPT-000001", "ELECRECEIPT-000002"), column(wizard, "billno"));
        List<DynamicObject> receipts = Store.all("bei_elecreceipt");
        // compareTo ignores scale, so the 1,200.00 read from the text equals 1200. The second
        // stored receipt, from the income file, carries flag "2" and account 41's company.
        assertEquals(0, receipts.get(0).getBigDecimal("debitamount").compareTo(new BigDecimal("1200")));
        assertEquals("2", receipts.get(1).getString("creditdebitflag"));
        assertEquals(100L, receipts.get(1).getDynamicObject("company").getPkValue());
        // Clicking the bill number in row 1 opens the bill of the second stored receipt.
        run("link billno 1");
        assertEquals(receipts.get(1).getPkValue(), ((BillShowParameter) Host.current().getFormShowParameter()).getPkId());
    }

    @Test
    void preValidationFlagsMissingDateUnknownAccountAndOrgsWithoutPermission() throws IOException {
        // Four variants of one pay receipt: no trade date, an account that does not exist, account
        // 6225002 whose org 200 was never granted, and no currency line.
        FormView wizard = recognize(file("nodate.txt", String.format(PAY, "6225001").replace("Trade Date: 2026-12-01 10:30:00\n", "")),
                file("unknown.txt", String.format(PAY, "7777777")), file("other.txt", String.format(PAY, "6225002")),
                file("nocur.txt", String.format(PAY, "6225001").replace("Currency: CNY\n", "")));
        // All four files are recognized, but only the one without a currency line passes
        // pre-validation, and its currency still comes out as CNY.
        assertEquals(Arrays.asList("S", "S", "S", "S"), column(wizard, "status"));
        assertEquals(Arrays.asList("F", "F", "F", "S"), column(wizard, "prestatus"));
        List<String> checks = column(wizard, "prevalidate");
        assertEquals("交易日期为空。", checks.get(0));
        assertEquals("账号【7777777】在银行账户中不存在，请先维护银行账户。", checks.get(1));
        assertEquals("当前登录用户没有该回单文件所属银行账户【6225002】的组织权限，请授权后再导入。", checks.get(2));
        assertEquals("CNY", column(wizard, "currency").get(3));
    }

    @Test
    void aSuspectedDuplicateFailsPreValidation() throws IOException {
        // Stored receipt with the same account, currency, serial number, debit amount and
        // reference as the PAY text, so that text is flagged as a suspected duplicate of receipt
        // R1.
        run("data bei_elecreceipt {\"receiptno\": \"R1\", \"accountbank\": 41, \"currency\": 7, \"detailid\": \"S1\", \"debitamount\": 1200, \"bizrefno\": \"REF1\"}");
        FormView wizard = recognize(file("pay.txt", String.format(PAY, "6225001")));
        assertEquals("F", column(wizard, "prestatus").get(0));
        assertEquals("存在疑似重复数据，电子回单号【R1】，请确认回单文件是否已经导入。", column(wizard, "prevalidate").get(0));
    }

    @Test
    void unreadableReceiptsAreListedAsFailedAndCannotBeEdited() throws IOException {
        // A text with none of the receipt fields fails recognition; it sits next to one valid
        // receipt.
        FormView wizard = recognize(file("notice.txt", "NOTICE\nnothing here"), file("pay.txt", String.format(PAY, "6225001")));
        assertEquals(Arrays.asList("F", "S"), column(wizard, "status"));
        assertEquals("1张识别失败。", wizard.getModel().getValue("failure"));
        // Editing is refused both from the row's edit link and from a batch edit that includes the
        // failed row.
        run("link editbtn 0");
        assertEquals("tip: 该电子回单识别失败，不允许编辑。", lastMessage());
        run("rows entryentity 0 1", "op batchedit");
        assertEquals("tip: 第1行 电子回单识别失败，不允许编辑。", lastMessage());
        // A batch edit of only the recognized row goes through; the returned data sets "use" to
        // TRADE on row 1.
        run("rows entryentity 1", "op batchedit", "return {\"dataChanged\": true, \"rowIdxs\": \"[1]\", \"key\": \"use\", \"value\": \"TRADE\"}");
        assertEquals("TRADE", column(wizard, "use").get(1));
    }

    @Test
    void theConfirmStepSelectsTheRowsThatPassed() throws IOException {
        // Three rows: a failed recognition, an unknown account, and a valid receipt on 6225001.
        FormView wizard = recognize(file("notice.txt", "NOTICE"), file("a.txt", String.format(PAY, "7777777")), file("b.txt", String.format(PAY, "6225001")));
        // The confirm step reads the passed rows from the thread cache, and index 2 names the
        // valid receipt. After next, two rows remain and only row 1 is selected.
        ThreadCache.put("successIndex", Collections.singletonList(2));
        run("op next");
        assertEquals(2, wizard.getModel().getEntryEntity("entryentity").size());
        assertArrayEquals(new int[]{1}, ((EntryGrid) wizard.getControl("entryentity")).getSelectRows());
    }

    @Test
    void receiptBillSwapsAmountsAndFillsTheOwnAccount() {
        // Switching the credit/debit flag from "1" to "2" moves the 50 from debit to credit.
        // Entering own account 6225001 fills in account 41 and its company 100.
        run("data bei_elecreceipt {\"id\": 900, \"creditdebitflag\": \"1\", \"debitamount\": 50, \"amount\": 50}", "edit bei_elecreceipt 900",
                "set creditdebitflag \"2\"", "set recno \"6225001\"");
        DynamicObject bill = Host.current().getModel().getDataEntity();
        assertEquals(0, bill.getBigDecimal("creditamount").compareTo(new BigDecimal("50")));
        assertEquals(41L, bill.getDynamicObject("accountbank").getPkValue());
        assertEquals(100L, bill.getDynamicObject("company").getPkValue());
    }

    @Test
    void viewReceiptShowsTheBillsFileInThePreviewOrATipWithoutOne() throws IOException {
        // Stores the example PDF under the path that bill 900 names; bill 901 has no file path and
        // gets a tip instead.
        FileServiceFactory.getAttachmentFileService().put("/r/900.pdf", Files.readAllBytes(Paths.get("examples/receipts/receipt_pay.pdf")));
        run("data bei_elecreceipt {\"id\": 900, \"uploadfilename\": \"/r/900.pdf\"}", "data bei_elecreceipt {\"id\": 901}",
                "edit bei_elecreceipt 901", "op viewreceipt");
        assertEquals("tip: 电子回单文件路径为空，请检查。", lastMessage());
        run("close", "edit bei_elecreceipt 900", "op viewreceipt");
        assertEquals("bos_printpreview", Host.current().getFormShowParameter().getFormId());
        // The preview's src is a key into the temp file cache; reading that entry back gives a PDF
        // with 2 pages.
        String src = Host.current().getFormShowParameter().getCustomParam("src");
        try (PDDocument pdf = PDDocument.load(Metadata.readAll(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(src)))) {
            assertEquals(2, pdf.getNumberOfPages());
        }
    }

    @Test
    void anOfdReceiptLongerThanAPageIsShownOnAllItsPages() throws IOException {
        // Sixty paragraphs are written into an OFD in the temp directory, more than one page
        // holds.
        Path ofd = dir.resolve("long.ofd");
        try (OFDDoc doc = new OFDDoc(ofd)) {
            for (int line = 1; line <= 60; line++) {
                doc.add(new Paragraph("LINE " + line, 3d));
            }
        }
        FileServiceFactory.getAttachmentFileService().put("/r/902.ofd", Files.readAllBytes(ofd));
        run("data bei_elecreceipt {\"id\": 902, \"uploadfilename\": \"/r/902.ofd\"}", "edit bei_elecreceipt 902", "op viewreceipt");
        String src = Host.current().getFormShowParameter().getCustomParam("src");
        try (PDDocument pdf = PDDocument.load(Metadata.readAll(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(src)))) {
            PDFTextStripper lastPage = new PDFTextStripper();
            lastPage.setStartPage(2);
            assertTrue(lastPage.getText(pdf).contains("LINE 60"));
        }
    }

    @Test
    void receiptListMatchesUnmatchedReceiptsAndNeedsTheImageSystemToScan() {
        // Receipt 901 is already matched, so selecting only it gives a tip; once 902 is added,
        // only 902's id is passed to the match form.
        run("data bei_elecreceipt {\"id\": 901, \"ismatch\": true}", "data bei_elecreceipt {\"id\": 902, \"accountbank\": 41}", "select 901", "op match");
        assertEquals("tip: 所选单据全部已匹配交易明细的数据，请重新选择。", lastMessage());
        run("select 901 902", "op match");
        assertEquals("[902]", Host.current().getFormShowParameter().getCustomParam("ids"));
        // Scanning first needs an image config record. Once one with enable "A" exists, the scan
        // url is its imageurl followed by /fastscan and a token.
        run("close", "op scan");
        assertEquals("tip: 影像系统配置基础资料不可用，请先维护该数据。", lastMessage());
        run("data bas_imageconfig {\"imageurl\": \"https://image\", \"clientid\": \"c\", \"clientsecret\": \"s\", \"enable\": \"A\"}", "op scan");
        assertTrue(((String) Host.current().getFormShowParameter().getCustomParam("url")).startsWith("https://image/fastscan?token="));
    }

    @Test
    void aReceiptMadeByTheWizardOpensTheMatchFormWhoseOptionsFilterTheDetails() throws IOException {
        // an account entered without an id gets the store's (long) id, as the match form's cached ids need
        run("data bd_accountbanks {\"bankaccountnumber\": \"6225003\", \"company\": 100, \"bank\": 31, \"currency\": [7], \"acctstatus\": \"normal\"}");
        // The new account is the third one stored, after 41 and 42.
        Object account = Store.all("bd_accountbanks").get(2).getPkValue();
        // Two details on that account, 1200 and 90, so the amount option has one to keep and one
        // to drop.
        for (String amount : new String[]{"1200", "90"}) {
            run("data bei_transdetail {\"billno\": \"TD" + amount + "\", \"company\": 100, \"accountbank\": " + account
                    + ", \"currency\": 7, \"bizdate\": \"2026-12-01\", \"debitamount\": " + amount + "}");
        }
        recognize(file("pay.txt", String.format(PAY, "6225003")));
        // Imports the wizard's single row, then closes it to return to the list, where the new
        // receipt is selected for matching.
        run("op next", "rows entryentity 0", "op importreceipt", "answer yes", "close");
        // With exact amount matching on, only the detail equal to the receipt's 1200 stays.
        run("select " + Store.all("bei_elecreceipt").get(0).getPkValue(), "op match", "check billlistap_elec 0", "set moneyexactmatch true");
        BillList details = Host.current().getControl("billlistap_tran");
        assertEquals(Collections.singletonList("TD1200"), details.getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList()));
    }

    @Test
    void syncChecksDatesAndTheAccountsReceiptFunction() {
        // A start date after the end date is checked first.
        run("open bei_synelecreceipt {\"accountbank\": \"42\", \"startdate\": \"2026-12-05\", \"enddate\": \"2026-12-01\"}", "op sync");
        assertEquals("tip: 结束日期需要大于开始日期。", lastMessage());
        // The end date must not be later than today. After that, 2026-12-03 falls before account
        // 42's predicted receipt date of 2099-01-01, so the online query is refused.
        run("set startdate 2026-12-01", "set enddate 2099-12-01", "op sync");
        assertEquals("tip: 结束日期不能大于系统当前日期。", lastMessage());
        run("set enddate 2026-12-03", "op sync");
        assertEquals("tip: 银行账号：6225002设置的查询预计开通日期大于结束日期，不能联机查询电子回单。", lastMessage());
        // The dialog is held before the sync that succeeds, so its return data can still be read
        // afterwards. Account 41's predicted date, 2026-01-01, passes, and accId holds its id.
        FormView dialog = Host.current();
        run("set accountbank [41]", "op sync");
        assertEquals(Collections.singletonList(41L), ((Map<?, ?>) dialog.getReturnData()).get("accId"));
    }

    @Test
    void printPutsThePdfOrOfdReceiptAsAPngImage() throws IOException {
        // Imports both the example PDF and the example OFD, so printing covers both file kinds.
        recognize("examples/receipts/receipt_pay.pdf", "examples/receipts/receipt_income.ofd");
        run("op next", "rows entryentity 0 1", "op importreceipt", "answer yes");
        assertEquals(2, Store.all("bei_elecreceipt").size());
        for (DynamicObject receipt : Store.all("bei_elecreceipt")) {
            // Prints each receipt with the EleReceipt template and asks only for the img field.
            List<DataRowSet> rows = Host.printBill("bei_elecreceipt", receipt.getPkValue(), "EleReceipt", Collections.singletonList("img"));
            String url = rows.get(0).getField("img").getValue().toString();
            // The field value is "image:" followed by a path in the image file service. The first
            // four bytes read from that path must be the PNG signature 0x89 'P' 'N' 'G'.
            byte[] png = Metadata.readAll(FileServiceFactory.getImageFileService().getInputStream(url.substring("image:".length())));
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        }
    }
}
