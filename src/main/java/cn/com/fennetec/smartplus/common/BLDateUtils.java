/*
 * Converts between epoch millis, Calendar fields and the text forms of device timer and period
 * tasks. It also moves week-day sets between the phone and a device whose calendar day differs.
 * Every text variant of dateToMillis goes through strToDate, so a null or unreadable text always
 * gives 0. weeksDateString turns a week-day set into localized names, reusing weeksDiffDaySwitch
 * with no shift to sort the days and drop repeats.
 */
package cn.com.fennetec.smartplus.common;

import android.content.Context;

import cn.com.fennetec.smartplus.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Date and time helpers, all in the phone's time zone. Months are counted from 1, except
 * getCurrrentMonth(), which is Calendar's month (from 0). Week days in lists are 1 (Monday) to 7
 * (Sunday); week day arrays are flags with index 0 for Sunday.
 */
public class BLDateUtils {

    /**
     * The time of a device timer task.
     */
    private static final String TASK_TIME_FORMAT = "yyyyMMdd-HHmmss";

    /**
     * Indexed by week day minus one, so 1 (Monday) reads the first entry and 7 (Sunday) the last.
     */
    private static final int[] WEEK_NAMES = {R.string.str_common_monday, R.string.str_common_tuesday,
            R.string.str_common_wednesday, R.string.str_common_thursday, R.string.str_common_friday,
            R.string.str_common_saturday, R.string.str_common_sunday};

    public static int getCurrrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public static int getCurrrentMonth() {
        return Calendar.getInstance().get(Calendar.MONTH);
    }

    public static int getMonthByDate() {
        // Calendar counts months from 0, so adding 1 gives 1 for January through 12 for December.
        return getCurrrentMonth() + 1;
    }

    public static int getCurrrentDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    public static int getCurrrentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public static int getCurrrentMin() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    public static int getCurrrentSeconds() {
        return Calendar.getInstance().get(Calendar.SECOND);
    }

    /**
     * Today's week day, 0 for Sunday to 6 for Saturday.
     */
    public static int getWeek() {
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); subtracting 1 matches the
        // week flag arrays, where index 0 is Sunday.
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * The week of the year of the date, weeks starting on Monday.
     */
    public static int getWeek(Date date) {
        Calendar calendar = Calendar.getInstance();
        // Set before setTime so weeks are counted from Monday; the minimal days of the first week
        // stay at the locale's default, so week 1 can differ between locales.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(date);
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * The Monday of the week that holds the day week * 7 days after January 1st of the year.
     */
    public static Date getFirstDayOfWeek(int year, int week) {
        Calendar calendar = dayOfYearWeek(year, week);
        // Because the week starts on Monday, setting DAY_OF_WEEK moves back to that week's Monday,
        // not forward.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return calendar.getTime();
    }

    /**
     * The Sunday of the same week as getFirstDayOfWeek.
     */
    public static Date getLastDayOfWeek(int year, int week) {
        Calendar calendar = dayOfYearWeek(year, week);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        return calendar.getTime();
    }

    private static Calendar dayOfYearWeek(int year, int week) {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        // clear() drops the current time of day, so the result is at midnight; week 0 gives
        // January 1st itself and week 2 the day 14 days later.
        calendar.clear();
        calendar.set(year, Calendar.JANUARY, 1);
        calendar.add(Calendar.DATE, week * 7);
        return calendar;
    }

    public static long dateToMillis(int year, int month, int day, int hour, int min, int sec) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the milliseconds and every unset field, so only the given values count.
        // The month is taken from 1, so month 3 becomes Calendar.MARCH (2). Calendar is lenient by
        // default, so out-of-range values roll over: day 32 of month 1 lands on February 1st.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, min, sec);
        return calendar.getTimeInMillis();
    }

    public static long dateToMill(int year, int month, int day, int hour, int min, int sec) {
        return dateToMillis(year, month, day, hour, min, sec);
    }

    /**
     * Today at the given time.
     */
    public static long dateToMillis(int hour, int min, int sec) {
        // Starts from now, so the date is today's; zeroing the milliseconds makes two calls for
        // the same time return equal values.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, sec);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * A "yyyy-MM-dd HH:mm:ss" time; 0 when it cannot be read.
     */
    public static long dateToMillis(String time) {
        return dateToMillis("yyyy-MM-dd HH:mm:ss", time);
    }

    /**
     * The time written in the given format; 0 when it cannot be read.
     */
    public static long dateToMillis(String format, String time) {
        Date date = strToDate(time, format);
        // A null text and a parse failure both give 0, which callers cannot tell apart from the
        // epoch itself.
        return date == null ? 0 : date.getTime();
    }

    /**
     * A device timer task time ("yyyyMMdd-HHmmss"); 0 when it cannot be read.
     */
    public static long dateToMillisyyyyMMdd_HHmmss(String time) {
        return dateToMillis(TASK_TIME_FORMAT, time);
    }

    public static Date strToDate(String str, String format) {
        if (str == null) {
            return null;
        }
        try {
            // A new SimpleDateFormat is made on each call because that class keeps parsing state
            // and must not be shared between threads.
            return new SimpleDateFormat(format, Locale.getDefault()).parse(str);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String getStringByFormat(long millis, String format) {
        return getStringByFormat(new Date(millis), format);
    }

    public static String getStringByFormat(Date date, String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    /**
     * A device timer task time ("yyyyMMdd-HHmmss").
     */
    public static String formatDate(long millis) {
        return getStringByFormat(millis, TASK_TIME_FORMAT);
    }

    /**
     * A device period task time, "HHmmss".
     */
    public static String formatDate(int hour, int min, int sec) {
        // Each field is padded to two digits, so 9, 5, 0 gives "090500"; values over 99 are not
        // cut and widen the result.
        return String.format(Locale.ROOT, "%02d%02d%02d", hour, min, sec);
    }

    public static String toTime(int hour, int min) {
        return String.format(Locale.ROOT, "%02d:%02d", hour, min);
    }

    public static String toTime(int hour, int min, int sec) {
        return String.format(Locale.ROOT, "%02d:%02d:%02d", hour, min, sec);
    }

    /**
     * {year, month (from 1), day, hour, minute, second} of the time.
     */
    public static int[] millsToDateArray(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // MONTH counts from 0, so 1 is added to match the months counted from 1 in dateToMillis.
        return new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)};
    }

    /**
     * The calendar day of the first time minus the calendar day of the second: 1 when the first
     * falls on the next day, -1 on the day before, 0 on the same day.
     */
    public static int getDiffDay(long millis1, long millis2) {
        // Comparing day numbers, not the raw time difference, makes 23:30 and 00:10 of the next
        // day differ by 1 although they are 40 minutes apart, while 00:10 and 23:30 of the same
        // day differ by 0.
        return (int) (dayNumber(millis1) - dayNumber(millis2));
    }

    private static long dayNumber(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        Calendar utc = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        utc.clear();
        // The local year, month and day are copied onto a UTC midnight, where every day is exactly
        // 24 hours, so daylight-saving shifts cannot change the quotient.
        utc.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis() / (24L * 3600 * 1000);
    }

    /**
     * Week day flags of the device moved to the phone, whose day is diffDay days behind the
     * device's (diffDay = device day - phone day).
     */
    public static int[] getNewWeeksFromDeviceToPhone(int[] weeks, int diffDay) {
        // The phone's day is diffDay behind the device's, so flags move back: with diffDay 1, a
        // device Monday (index 1) becomes a phone Sunday (index 0).
        return shiftWeeks(weeks, -diffDay);
    }

    /**
     * Week day flags of the phone moved to the device, whose day is diffDay days ahead
     * (diffDay = device day - phone day).
     */
    public static int[] getNewWeeksFromPhoneToDevice(int[] weeks, int diffDay) {
        // For example, diffDay 1 moves a phone Saturday (index 6) to a device Sunday (index 0).
        return shiftWeeks(weeks, diffDay);
    }

    private static int[] shiftWeeks(int[] weeks, int shift) {
        int[] result = new int[weeks.length];
        for (int i = 0; i < weeks.length; i++) {
            // The double modulo keeps negative shifts in 0..6: index 0 with shift -1 gives ((-1 %
            // 7) + 7) % 7 = 6. Results can land anywhere in 0..6, so weeks must have 7 entries.
            result[((i + shift) % 7 + 7) % 7] = weeks[i];
        }
        return result;
    }

    /**
     * Week days (1 Monday to 7 Sunday) each moved by diffDay days, sorted.
     */
    public static ArrayList<Integer> weeksDiffDaySwitch(List<Integer> weeks, int diffDay) {
        ArrayList<Integer> result = new ArrayList<>();
        if (weeks == null) {
            return result;
        }
        for (Integer week : weeks) {
            // Changes 1..7 to 0..6, shifts, wraps and changes back. For example, 7 (Sunday) with
            // diffDay 1 gives ((6 + 1) % 7 + 7) % 7 + 1 = 1 (Monday); values outside 1..7 wrap
            // too, so 0 becomes 7.
            int day = ((week - 1 + diffDay) % 7 + 7) % 7 + 1;
            if (!result.contains(day)) {
                result.add(day);
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * The names of the week days (1 Monday to 7 Sunday) in order, or "every day" for all seven.
     */
    public static String weeksDateString(Context context, List<Integer> weeks) {
        // A shift of 0 only wraps, sorts and drops repeats, so the every-day text needs seven
        // different days in any input order.
        ArrayList<Integer> days = weeksDiffDaySwitch(weeks, 0);
        if (days.size() == 7) {
            return context.getString(R.string.every_day);
        }
        StringBuilder sb = new StringBuilder();
        for (Integer day : days) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(context.getString(WEEK_NAMES[day - 1]));
        }
        return sb.toString();
    }

    /**
     * The same for week days written as digits, like "135".
     */
    public static String weeksDateString(Context context, String weeks) {
        List<Integer> list = new ArrayList<>();
        if (weeks != null) {
            for (int day = 1; day <= 7; day++) {
                // Only whether each digit 1..7 appears counts, so "531", "135" and "1135" give the
                // same list and other characters are ignored.
                if (weeks.contains(String.valueOf(day))) {
                    list.add(day);
                }
            }
        }
        return weeksDateString(context, list);
    }
}
