// Stand-in for the OCR engine (table recognition server): reads the text of a text-based PDF (PDFBox) or of a
// plain-text file (pages split by form feeds). On a page, lines that start with "|" are table rows (consecutive rows
// one table, cells between the "|"s), the lines before the first table its header and those after the last its end;
// a page without table rows is a header line and one cell holding the other lines. Receipts: each page is one bank
// receipt whose "Label: value" lines are its fields (see RECEIPT_FIELDS). Another file is answered with an error code.
package ocr;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;


import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class OcrEngine {
    private static final AtomicLong requests = new AtomicLong();
    private static final String[][] RECEIPT_FIELDS = {{"Trade Type", "ftradeType"}, {"Trade Date", "ftradeDate"},
            {"Amount", "famount"}, {"Currency", "fcurrency"}, {"Payer Account", "fpaymentAccount"}, {"Payer Name", "fpaymentName"},
            {"Payer Bank", "fpaymentBank"}, {"Payee Account", "fpayeeAccount"}, {"Payee Name", "fpayeeName"},
            {"Payee Bank", "fpayeeBank"}, {"Serial No", "ftradeId"}, {"Reference", "ftradeNumber"}, {"Summary", "fabstract"}};

    public static void clear() {
        requests.set(0);
    }

    /** The pages' texts: a PDF's, or a text file's split by form feeds; null for a file that is neither. */
    private static List<String> pages(byte[] file) {
        List<String> pages = new ArrayList<>();
        if (new String(file, 0, Math.min(file.length, 5), StandardCharsets.ISO_8859_1).equals("%PDF-")) {
            try (PDDocument document = PDDocument.load(file)) {
                PDFTextStripper stripper = new PDFTextStripper();
                for (int page = 1; page <= document.getNumberOfPages(); page++) {
                    stripper.setStartPage(page);
                    stripper.setEndPage(page);
                    pages.add(stripper.getText(document));
                }
                return pages;
            } catch (IOException e) {
                return null;
            }
        }
        try {
            String text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(file)).toString();
            return text.indexOf('\0') >= 0 ? null : Arrays.asList(text.split("\f"));
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    /** Recognizes the tables of a file: {requestId, errorCode, description, data: [{pageData: [page...]}]}. */
    public static String recognizeTables(byte[] file) {
        JSONObject answer = new JSONObject();
        answer.put("requestId", "OCR" + requests.incrementAndGet());
        List<String> texts = pages(file);
        if (texts == null) {
            answer.put("errorCode", 1001);
            answer.put("description", "文件无法识别：不是PDF或文本文件。");
            return answer.toJSONString();
        }
        JSONArray pageData = new JSONArray();
        for (String text : texts) {
            pageData.add(page(text));
        }
        JSONObject data = new JSONObject();
        data.put("pageData", pageData);
        answer.put("errorCode", 0);
        answer.put("data", new JSONArray(Arrays.asList(data)));
        return answer.toJSONString();
    }

    /** Recognizes the receipts of a file: {errorCode, description, data: [{errorInfo, recongnizeDetail} a page]}. */
    public static String recognizeReceipts(byte[] file) {
        JSONObject answer = new JSONObject();
        List<String> texts = pages(file);
        if (texts == null) {
            answer.put("errorCode", "1001");
            answer.put("description", "文件无法识别：不是PDF或文本文件。");
            return answer.toJSONString();
        }
        JSONArray data = new JSONArray();
        for (String text : texts) {
            JSONObject detail = new JSONObject();
            for (String line : text.split("\r?\n")) {
                int colon = line.indexOf(':');
                for (String[] field : RECEIPT_FIELDS) {
                    if (colon > 0 && line.substring(0, colon).trim().equals(field[0])) {
                        detail.put(field[1], line.substring(colon + 1).trim());
                    }
                }
            }
            JSONObject receipt = new JSONObject();
            receipt.put("errorInfo", detail.isEmpty() ? "未识别到回单要素。" : "");
            receipt.put("recongnizeDetail", detail);
            data.add(receipt);
        }
        answer.put("errorCode", "0");
        answer.put("description", "");
        answer.put("data", data);
        return answer.toJSONString();
    }

    private static JSONObject page(String text) {
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\r?\n")) {
            if (!line.trim().isEmpty()) {
                lines.add(line);
            }
        }
        List<String> header = new ArrayList<>(), ends = new ArrayList<>();
        JSONArray tables = new JSONArray();
        JSONArray rows = null;
        for (String line : lines) {
            if (line.trim().startsWith("|")) {
                if (rows == null) {
                    rows = new JSONArray();
                    tables.add(table(rows));
                }
                rows.add(cells(line.trim()));
                ends.clear();
            } else {
                (tables.isEmpty() ? header : ends).add(line);
                rows = null;
            }
        }
        if (tables.isEmpty() && header.size() > 1) {
            JSONArray row = new JSONArray();
            row.add(cell(String.join("\n", header.subList(1, header.size()))));
            rows = new JSONArray();
            rows.add(row);
            tables.add(table(rows));
            header = header.subList(0, 1);
        }
        JSONObject page = new JSONObject();
        page.put("tableHeader", String.join("\n", header));
        page.put("tableEnds", String.join("\n", ends));
        page.put("tableData", tables);
        return page;
    }

    private static JSONObject table(JSONArray rows) {
        JSONObject table = new JSONObject();
        table.put("cell", rows);
        return table;
    }

    private static JSONArray cells(String line) {
        String inner = line.substring(1, line.endsWith("|") && line.length() > 1 ? line.length() - 1 : line.length());
        JSONArray row = new JSONArray();
        for (String text : inner.split("\\|", -1)) {
            row.add(cell(text.trim()));
        }
        return row;
    }

    private static JSONObject cell(String text) {
        JSONObject cell = new JSONObject();
        cell.put("text", text);
        return cell;
    }
}
