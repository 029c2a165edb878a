/*
 * Turns recognized date text into a Date by trying fixed patterns in order, and falls back to the
 * current time when none of them fits.
 */
package kd.tmc.fbp.common.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 识别出的日期文本转日期
 */
public class DateFormatUtil {
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd", "yyyy年MM月dd日 HH:mm:ss", "yyyy年MM月dd日", "yyyyMMddHHmmss", "yyyyMMdd"};

    /**
     * 按常见格式解析；都不符合时为当前时间（识别不出的日期按当前时间处理）
     */
    public static Date FormatDate(String text) {
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                // A pattern is tried only when the trimmed text has exactly its length, for
                // example ten characters for yyyy-MM-dd. Non-lenient parsing then rejects fields
                // that are out of range. Null text throws at trim.
                if (text.trim().length() == pattern.replace("'", "").length()) {
                    return format.parse(text.trim());
                }
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return new Date();
    }
}
