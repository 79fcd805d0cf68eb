/*
 * Parses, formats and compares date strings using the patterns in FormatEnum, and gives the
 * current date, the current year and past dates. Every parse goes through parseDate, which makes a
 * new SimpleDateFormat with the default locale and time zone on each call. Formatting uses the
 * same pattern, except formatStringToDate, which uses the device's date format taken from the
 * Context.
 */
package cn.i.newrain.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {

    /**
     * toString returns the pattern, which parseDate and formartCurrnt hand to SimpleDateFormat.
     */
    public enum FormatEnum {
        YYYY_MM_DD_HH_MM_SS("yyyy-MM-dd HH:mm:ss"),
        YYYY_MM_DD("yyyy-MM-dd"),
        YYYY_MM_DD_CHS("yyyy年MM月dd日"),
        YYYY("yyyy"),
        YYYYMMDD("yyyyMMdd"),
        HH_MM_SS("HH:mm:ss"),
        YYYY_MM_DD_HH_MM_SS_SSS("yyyy-MM-dd HH:mm:ss,SSS"),
        /**
         * Five E letters give the full weekday name in the default locale.
         */
        EEEEE("EEEEE"),
        HHMMSSSSS("HHmmssSSS");

        private String format;

        @Override
        public String toString() {
            return format;
        }

        FormatEnum(String format) {
            this.format = format;
        }
    }

    /**
     * 将日期转为毫秒
     */
    public static long formatDateToLong(String timeStr, FormatEnum format) throws ParseException {
        // Milliseconds since the epoch, read in the default time zone.
        Date date = parseDate(timeStr, format);
        return date.getTime();
    }


    /**
     * 将字符串转为日期
     *
     */
    public static String formatStringToDate(Context context, String timeStr, FormatEnum format)
            throws ParseException {
        Date date = parseDate(timeStr, format);
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        return dateFormat.format(date);
    }

    /**
     * 获取时间在一周内的第几天
     *
     */
    public static int getWeek(String time, FormatEnum format) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        Date date = parseDate(time, format);
        calendar.setTime(date);
        // DAY_OF_WEEK runs from 1 for Sunday through 7 for Saturday.
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * 获取当前的年份
     *
     */
    public static String getYear(Context context) throws ParseException {
        // Reads the current year from the default calendar; nothing here actually throws
        // ParseException.
        Calendar instance = Calendar.getInstance();
        int year = instance.get(Calendar.YEAR);
        return String.valueOf(year);
    }

    /**
     * 将字符串转为时间
     *
     */
    public static Date parseDate(String timeStr, FormatEnum format) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(format.toString());
        // DateFormat.parse needs only the start of the string to match, so trailing text is
        // ignored; a mismatch at the start throws ParseException.
        return sdf.parse(timeStr);
    }

    /**
     * 获取当天的日期
     *
     */
    @SuppressWarnings("deprecation")
    public static String getDate(Context context, FormatEnum format) {
        Date currentDate = new Date(System.currentTimeMillis());
        return formartCurrnt(context, currentDate, format);
    }

    /**
     * Formats the date with the given pattern.
     */
    private static String formartCurrnt(Context context, Date currentDate, FormatEnum format) {
        DateFormat dateFormat = new SimpleDateFormat(format.toString());
        return dateFormat.format(currentDate);
    }

    /**
     * 比较两个格式一样时间的大小
     */
    public static boolean compare(String dateNew, String dateOld, FormatEnum formatEnum) {
        // True only when dateNew is strictly later: equal times give false, and so does a failure
        // to parse either string.
        boolean isAfter;
        try {
            isAfter = parseDate(dateNew, formatEnum).after(parseDate(dateOld, formatEnum));
        } catch (ParseException e) {
            e.printStackTrace();
            isAfter = false;
        }
        return isAfter;
    }

    /**
     * 计算几天前的日期
     */
    public static String before(Context context, int dayInt, FormatEnum format) {
        // The 24L makes the product long, so 30 days gives 2,592,000,000 ms, which would overflow
        // an int.
        long before = dayInt * 24L * 60 * 60 * 1000;
        return before(context, before, format);
    }

    /**
     * 计算指定毫秒数之前的日期
     */
    public static String before(Context context, long milles, FormatEnum format) {
        // A negative milles gives a date in the future.
        Date currentDate = new Date(System.currentTimeMillis() - milles);
        return formartCurrnt(context, currentDate, format);
    }


}
