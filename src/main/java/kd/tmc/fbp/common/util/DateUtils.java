/*
 * Static date helpers. Formatting and parsing build a fresh SimpleDateFormat on each call. Each
 * day, week and month start first passes the date through the private truncate step, which zeroes
 * the time fields in the default time zone, and only then moves a calendar field. getLastDay
 * simply calls getNextDay with the count negated.
 */
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    /**
     * A null date gives null. Because the formatter is built per call, no SimpleDateFormat
     * instance is ever shared, and that class is not thread-safe.
     */
    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String date, String pattern) {
        try {
            // Text that does not fit the pattern becomes an unchecked IllegalArgumentException,
            // with the input as its message and the ParseException as its cause.
            return date == null ? null : new SimpleDateFormat(pattern).parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException(date, e);
        }
    }

    /**
     * 当前日期（零点）
     */
    public static Date getCurrentDate() {
        return truncate(new Date());
    }

    public static Date getCurrentTime() {
        return new Date();
    }

    /**
     * 日期格式化：isBegin为真取当天零点
     */
    public static Date getDataFormat(Date date, boolean isBegin) {
        return isBegin ? truncate(date) : date;
    }

    /**
     * 当天零点
     */
    public static Date truncateDate(Date date) {
        return truncate(date);
    }

    /**
     * 所在周的第一天（周一零点）
     */
    public static Date getFirstDayOfWeek(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(truncate(date));
        // Monday is made the first day of the week before DAY_OF_WEEK is set, so a Sunday resolves
        // to the Monday six days earlier.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return calendar.getTime();
    }

    /**
     * 所在月的第一天（零点）
     */
    public static Date getFirstDayOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(truncate(date));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * 两时间相差的分钟数（后者减前者）
     */
    public static int getDiffMinute(Date from, Date to) {
        // Integer division truncates toward zero, so 90 seconds gives 1 and minus 90 seconds gives
        // -1; the long quotient is then cast to int.
        return (int) ((to.getTime() - from.getTime()) / 60000);
    }

    /**
     * 前若干天
     */
    public static Date getLastDay(Date date, int days) {
        return getNextDay(date, -days);
    }

    /**
     * 加减天数
     */
    public static Date getNextDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Month and year ends carry over, and the time of day is kept.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    private static Date truncate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
