/*
 * Converts OFD bytes into a text-only PDF. The ofdrw TextExporter pulls out the text, and PDFBox
 * lays it out on Letter pages in 10-point Helvetica with 14-point line spacing.
 */
package kd.tmc.fbp.common.ofd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.ofdrw.converter.export.TextExporter;

/**
 * OFD转换
 */
public class OfdConvertUtil {
    /**
     * OFD转PDF：OFD的文本逐行排成PDF页面，一页排满后续排下一页（标准字体无法显示的字符记为?）
     */
    public static byte[] convertToPdfNew(byte[] ofd) throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (TextExporter exporter = new TextExporter(new ByteArrayInputStream(ofd), text)) {
            exporter.export();
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            String[] lines = new String(text.toByteArray(), StandardCharsets.UTF_8).split("\r?\n");
            // 每页的行数：页高减去上下边距，按行距计
            int perPage = (int) ((PDRectangle.LETTER.getHeight() - 80) / 14);
            for (int first = 0; first < lines.length; first += perPage) {
                PDPage page = new PDPage(PDRectangle.LETTER);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 10);
                    content.setLeading(14);
                    // Text starts 40 points from the left edge and 40 points below the top.
                    content.newLineAtOffset(40, page.getMediaBox().getHeight() - 40);
                    for (String line : Arrays.copyOfRange(lines, first, Math.min(first + perPage, lines.length))) {
                        // Every character outside printable ASCII, tabs and Chinese text included,
                        // becomes ?; only text is carried over, not layout or images.
                        content.showText(line.replaceAll("[^\\x20-\\x7e]", "?"));
                        content.newLine();
                    }
                    content.endText();
                }
            }
            document.save(pdf);
        }
        return pdf.toByteArray();
    }
}
