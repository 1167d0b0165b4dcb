// Stand-in for the sibling tax module's date helpers: calendar arithmetic on java.util.Date, only what this project calls.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * First dates ("getFirstDateOf...") are at midnight. Last dates ("getLastDateOf...") move the day and keep the
 * time of day of the given date, which is why callers truncate them before comparing by equality;
 * getLastDateOfMonth1 is the month end at midnight. Null dates give null.
 */
public class DateUtils {

    private static final String DAY = "yyyy-MM-dd";
    private static final String MONTH = "yyyy-MM";

    /** Reads "yyyy-MM-dd" from the start of the text, so "2024-03-31 00:00:00.0" also reads; blank or short text gives null, bad text throws. */
    public static Date stringToDate(String text) {
        if (text == null || text.trim().length() < DAY.length()) {
            return null;
        }
        return stringToDate(text.trim().substring(0, DAY.length()), DAY);
    }

    /** Blank text gives null; text that does not parse in the pattern throws. */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** "yyyy-MM-dd". */
    public static String format(Date date) {
        return date == null ? null : new SimpleDateFormat(DAY).format(date);
    }

    /** "yyyy-MM-dd HH:mm:ss". */
    public static String formatHMS(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /** "yyyy-MM". */
    public static String formatMonth(Date date) {
        return date == null ? null : new SimpleDateFormat(MONTH).format(date);
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /** Calendar month arithmetic: 31 March plus one month is 30 April. */
    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    /** The same day at midnight. */
    public static Date trunc(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = calendar(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** 1 for January to 12 for December. */
    public static int getMonthOfDate(Date date) {
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    public static int getYearOfDate(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    /**
     * How many calendar months the period from start to end covers, both months counted: a month gives 1, a
     * quarter 3, a year 12, and an end in an earlier month than the start gives 0 or less.
     */
    public static int getMonthDiff(Date start, Date end) {
        return (getYearOfDate(end) - getYearOfDate(start)) * 12 + getMonthOfDate(end) - getMonthOfDate(start) + 1;
    }

    public static Date getFirstDateOfMonth(Date date) {
        return firstOfMonth(date, 0);
    }

    public static Date getLastDateOfMonth(Date date) {
        return lastOfMonth(date, 0);
    }

    /** The last day of the month at midnight. */
    public static Date getLastDateOfMonth1(Date date) {
        return trunc(getLastDateOfMonth(date));
    }

    /** The first day of the calendar quarter: 1 January, 1 April, 1 July or 1 October. */
    public static Date getFirstDateOfSeason(Date date) {
        return firstOfMonth(date, (getMonthOfDate(date) - 1) % 3);
    }

    public static Date getLastDateOfSeason(Date date) {
        return lastOfMonth(date, 2 - (getMonthOfDate(date) - 1) % 3);
    }

    /** 1 January or 1 July. */
    public static Date getFirstDateOfHalfYear(Date date) {
        return firstOfMonth(date, (getMonthOfDate(date) - 1) % 6);
    }

    public static Date getLastDateOfHalfYear(Date date) {
        return lastOfMonth(date, 5 - (getMonthOfDate(date) - 1) % 6);
    }

    public static Date getFirstDateOfYear(Date date) {
        return firstOfMonth(date, getMonthOfDate(date) - 1);
    }

    public static Date getLastDateOfYear(Date date) {
        return lastOfMonth(date, 12 - getMonthOfDate(date));
    }

    /** The last day of the year at midnight. */
    public static Date getLastDateOfYear1(Date date) {
        return trunc(getLastDateOfYear(date));
    }

    /**
     * The period of the given cycle ("month", "season", "halfyear" or "year"; anything else counts as "month")
     * that contains the date, under the keys "startDate" and "endDate", both at midnight.
     */
    public static Map<String, Date> getPeriodByTaxLimit(Date date, String taxLimit) {
        Date start;
        Date end;
        if ("year".equals(taxLimit)) {
            start = getFirstDateOfYear(date);
            end = getLastDateOfYear(start);
        } else if ("halfyear".equals(taxLimit)) {
            start = getFirstDateOfHalfYear(date);
            end = getLastDateOfHalfYear(start);
        } else if ("season".equals(taxLimit)) {
            start = getFirstDateOfSeason(date);
            end = getLastDateOfSeason(start);
        } else {
            start = getFirstDateOfMonth(date);
            end = getLastDateOfMonth(start);
        }
        Map<String, Date> period = new HashMap<>(4);
        period.put("startDate", start);
        period.put("endDate", end);
        return period;
    }

    /** The period of the given cycle just before the one that contains the date: May and "season" give January to March. */
    public static Map<String, Date> getPrePeriodByTaxLimit(Date date, String taxLimit) {
        Date start = getPeriodByTaxLimit(date, taxLimit).get("startDate");
        return getPeriodByTaxLimit(addDay(start, -1), taxLimit);
    }

    /** Reads "yyyy-MM-dd" like stringToDate, and also a bare "yyyy-MM" as the first day of that month. */
    public static Date stringToDate2(String text) {
        Date date = stringToDate(text);
        return date != null ? date : stringToDate(text, MONTH);
    }

    /** Reads the text in the pattern, as stringToDate(text, pattern). */
    public static Date stringToDate2(String text, String pattern) {
        return stringToDate(text, pattern);
    }

    /** The last moment (23:59:59.999) of the date's day. */
    public static Date getDayLast(Date date) {
        Date start = trunc(date);
        return start == null ? null : new Date(addDay(start, 1).getTime() - 1);
    }

    /** The last day of the date's month at midnight (as getLastDateOfMonth1). */
    public static Date getLastDateOfMonth2(Date date) {
        return getLastDateOfMonth1(date);
    }

    /** The last day of the date's month in the given pattern. */
    public static String getLastDateOfMonthStr(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(getLastDateOfMonth(date));
    }

    /** The cycle a period covers: 3 months "season", 6 "halfyear", 12 "year", anything else "month". */
    public static String getTaxLimit(Date start, Date end) {
        int months = getMonthDiff(start, end);
        return months == 3 ? "season" : months == 6 ? "halfyear" : months == 12 ? "year" : "month";
    }

    /** The period of the same cycle (by getTaxLimit) just before start..end, as [start, end] at midnight: April to June gives January to March. */
    public static java.util.List<Date> getPreDate(Date start, Date end) {
        Map<String, Date> pre = getPrePeriodByTaxLimit(start, getTaxLimit(start, end));
        return java.util.Arrays.asList(pre.get("startDate"), trunc(pre.get("endDate")));
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar c = calendar(date);
        c.add(field, amount);
        return c.getTime();
    }

    /** The first day, at midnight, of the month {@code monthsBack} months before the date's month. */
    private static Date firstOfMonth(Date date, int monthsBack) {
        if (date == null) {
            return null;
        }
        Calendar c = calendar(trunc(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -monthsBack);
        return c.getTime();
    }

    /** The last day of the month {@code monthsOn} months after the date's month, at the date's time of day. */
    private static Date lastOfMonth(Date date, int monthsOn) {
        if (date == null) {
            return null;
        }
        Calendar c = calendar(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, monthsOn);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }
}
