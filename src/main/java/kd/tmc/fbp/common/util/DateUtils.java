package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String date, String pattern) {
        try {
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

    /**
     * 日期的零点（truncToDayStart为否时原样）
     */
    public static Date getDataFormat(Date date, boolean truncToDayStart) {
        return truncToDayStart ? truncate(date) : date;
    }

    public static Date getCurrentTime() {
        return new Date();
    }

    /**
     * 两时间相差的分钟数（后者减前者）
     */
    public static int getDiffMinute(Date from, Date to) {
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
