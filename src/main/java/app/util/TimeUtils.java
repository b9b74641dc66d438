/*
 * Time texts. A ride's start/end and the upload, the local record and the server's startTime and
 * createTime all use one form, "yyyy-MM-dd HH:mm:ss" (e.g. "2024-03-05 08:07:09"): currentTime
 * and its other names give it for now, formatTime and its other names bring a time text into it
 * (text that does not parse is returned unchanged). Durations are "HH:mm:ss" (3725 s ->
 * "01:02:05"), PK times "mm:ss" (125 s -> "02:05", 0 -> "00:00").
 */
package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE = "yyyy-MM-dd";

    private static String twoDigits(long n) {
        return (n < 10) ? "0" + n : n + "";
    }

    // ---- now ----

    public static String currentTime() {
        return new SimpleDateFormat(DATE_TIME).format(new Date());
    }

    public static String now() {
        return currentTime();
    }

    public static String getCurrentTime() {
        return currentTime();
    }

    public static String currentDateTime() {
        return currentTime();
    }

    /** Today, "yyyy-MM-dd". */
    public static String currentDate() {
        return new SimpleDateFormat(DATE).format(new Date());
    }

    /** Milliseconds since 1970 as text (a cache-busting version). */
    public static String currentTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /** Today as "yyyyMMdd", the first part of a redeem code. */
    public static String getPrefix() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    // ---- time text -> "yyyy-MM-dd HH:mm:ss" ----

    public static String formatTime(String time) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME);
        try {
            return format.format(format.parse(time));
        } catch (ParseException e) {
            e.printStackTrace();
            return time;
        }
    }

    public static String format(String time) {
        return formatTime(time);
    }

    public static String formatDateTime(String time) {
        return formatTime(time);
    }

    public static String convertTime(String time) {
        return formatTime(time);
    }

    public static String toMillis(String time) {
        return formatTime(time);
    }

    public static String toTimestamp(String time) {
        return formatTime(time);
    }

    /** The date part, "yyyy-MM-dd", of a date or date-time text. */
    public static String formatDate(String time) {
        SimpleDateFormat format = new SimpleDateFormat(DATE);
        try {
            return format.format(format.parse(time));
        } catch (ParseException e) {
            e.printStackTrace();
            return time;
        }
    }

    // ---- durations ----

    /** Seconds as "HH:mm:ss". */
    public static String formatDuration(int seconds) {
        return twoDigits(seconds / 3600) + ":" + twoDigits(seconds % 3600 / 60) + ":" + twoDigits(seconds % 60);
    }

    /** Seconds as "mm:ss" (minutes past 99 keep all their digits). */
    public static String formatSpendTime(int seconds) {
        return twoDigits(seconds / 60) + ":" + twoDigits(seconds % 60);
    }
}
