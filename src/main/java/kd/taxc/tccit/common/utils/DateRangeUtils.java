/*
 * Period helpers for periodic filings. They turn a quarter key into date filters and into lists of
 * number codes, sort a start/end date pair into a quarter key, and compute reporting date ranges
 * from an execution time. The keys that getQuarter returns are the same keys the filter and code
 * methods accept. filterMap holds two codes per quarter, and the getEwblxh overloads join those
 * codes in quarter order.
 */
package kd.taxc.tccit.common.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.pojo.DateRangeVo;

public class DateRangeUtils {

  public static final String QUARTER_1 = "quarter1";
  public static final String QUARTER_2 = "quarter2";
  public static final String QUARTER_3 = "quarter3";
  public static final String QUARTER_4 = "quarter4";

  /**
   * Read only by the getEwblxh overloads. Neither overload adds quarter4's codes, since each stops
   * at the quarter before the one asked for.
   */
  private static Map<String, List<String>> filterMap = new HashMap<String, List<String>>() {
    {
      put(QUARTER_1, Lists.newArrayList("1", "2"));
      put(QUARTER_2, Lists.newArrayList("3", "4"));
      put(QUARTER_3, Lists.newArrayList("5", "6"));
      put(QUARTER_4, Lists.newArrayList("7", "8"));
    }
  };

  /**
   * Each key selects the quarter before it: QUARTER_2 gives January to March, QUARTER_3 gives
   * April to June, and QUARTER_4 gives July to September. The filter matches rows whose
   * skssqq/skssqz pair equals either that whole quarter or just its last month. For any other key
   * the four dates stay null and are passed into the filters as they are.
   */
  public static QFilter getDateQFilter(String quarter, String year) {
    Date firstDateOfSeason = null;
    Date lastDateOfSeason = null;
    Date monthStart = null;
    Date monthend = null;
    if (QUARTER_2.equals(quarter)) {
      firstDateOfSeason = DateUtils.stringToDate(year + "-01-01");
      lastDateOfSeason = DateUtils.stringToDate(year + "-03-31");
      monthStart = DateUtils.stringToDate(year + "-03-01");
      monthend = DateUtils.stringToDate(year + "-03-31");
    } else if (QUARTER_3.equals(quarter)) {
      firstDateOfSeason = DateUtils.stringToDate(year + "-04-01");
      lastDateOfSeason = DateUtils.stringToDate(year + "-06-30");
      monthStart = DateUtils.stringToDate(year + "-06-01");
      monthend = DateUtils.stringToDate(year + "-06-30");
    } else if (QUARTER_4.equals(quarter)) {
      firstDateOfSeason = DateUtils.stringToDate(year + "-07-01");
      lastDateOfSeason = DateUtils.stringToDate(year + "-09-30");
      monthStart = DateUtils.stringToDate(year + "-09-01");
      monthend = DateUtils.stringToDate(year + "-09-30");
    }

    QFilter skssqqFilter =
        new QFilter("skssqq", "=", firstDateOfSeason).and(new QFilter("skssqz", "=", lastDateOfSeason));
    QFilter monthFilter =
        new QFilter("skssqq", "=", monthStart).and(new QFilter("skssqz", "=", monthend));
    return skssqqFilter.or(monthFilter);
  }

  /**
   * Collects the codes of every quarter before the given one. QUARTER_4 gives 1 through 6, and
   * QUARTER_1 or an unknown key gives an empty list. A null quarter throws NullPointerException.
   */
  public static List<String> getEwblxh(String quarter) {
    List<String> result = new ArrayList<>();
    if (quarter.equals(QUARTER_2)) {
      result.addAll(filterMap.get(QUARTER_1));
    }
    if (quarter.equals(QUARTER_3)) {
      result.addAll(filterMap.get(QUARTER_1));
      result.addAll(filterMap.get(QUARTER_2));
    }
    if (quarter.equals(QUARTER_4)) {
      result.addAll(filterMap.get(QUARTER_1));
      result.addAll(filterMap.get(QUARTER_2));
      result.addAll(filterMap.get(QUARTER_3));
    }
    return result;
  }

  /**
   * Collects the codes from the registration quarter up to the quarter before the given one. For
   * example, QUARTER_4 with registration in QUARTER_2 gives 3, 4, 5, 6. Only these three pairings
   * add anything; any other pair yields an empty list.
   */
  public static List<String> getEwblxh(String quarter, String busRegistrationQuarter) {
    List<String> result = new ArrayList<>();
    if (quarter.equals(QUARTER_3) && busRegistrationQuarter.equals(QUARTER_2)) {
      result.addAll(filterMap.get(QUARTER_2));
    }

    if (quarter.equals(QUARTER_4) && busRegistrationQuarter.equals(QUARTER_3)) {
      result.addAll(filterMap.get(QUARTER_3));
    }
    if (quarter.equals(QUARTER_4) && busRegistrationQuarter.equals(QUARTER_2)) {
      result.addAll(filterMap.get(QUARTER_2));
      result.addAll(filterMap.get(QUARTER_3));
    }
    return result;
  }

  /**
   * Both dates must fall in the same calendar quarter, checked by month number. February to March
   * gives QUARTER_1, but March to April gives an empty string.
   */
  public static String getQuarter(String skssqq, String skssqz) {
    int startMonthInt = DateUtils.getMonthOfDate(DateUtils.stringToDate(skssqq));
    int endMonthInt = DateUtils.getMonthOfDate(DateUtils.stringToDate(skssqz));
    if (startMonthInt < 4 && startMonthInt > 0 && endMonthInt < 4 && endMonthInt > 0) {
      return QUARTER_1;
    } else if (startMonthInt < 7 && startMonthInt > 3 && endMonthInt < 7 && endMonthInt > 3) {
      return QUARTER_2;
    } else if (startMonthInt < 10 && startMonthInt > 6 && endMonthInt < 10 && endMonthInt > 6) {
      return QUARTER_3;
    } else if (startMonthInt < 13 && startMonthInt > 9 && endMonthInt < 13 && endMonthInt > 9) {
      return QUARTER_4;
    }
    return "";
  }

  /**
   * Computes the last full period of the given length before executeTime, and the period before
   * that one. For season with executeTime in May, stepping back three months lands in February.
   * The range is then the first quarter, and the prior range is last year's fourth quarter.
   * Unknown limits fall to month, and a null taxLimit throws because a switch on a null String
   * does.
   */
  public static DateRangeVo initStartAndEndDate(String taxLimit, Date executeTime) {
    Date startDate;
    Date endDate;
    Date lastStartDate;
    Date lastEndDate;
    switch (taxLimit) {
      case "year":
        startDate = DateUtils.getFirstDateOfYear(DateUtils.addYear(executeTime, -1));
        endDate = DateUtils.trunc(DateUtils.getLastDateOfYear(startDate));
        lastStartDate = DateUtils.getFirstDateOfYear(DateUtils.addMonth(startDate, -6));
        lastEndDate = DateUtils.trunc(DateUtils.getLastDateOfYear(lastStartDate));
        break;
      case "halfyear":
        startDate = DateUtils.getFirstDateOfHalfYear(DateUtils.addMonth(executeTime, -6));
        endDate = DateUtils.trunc(DateUtils.getLastDateOfHalfYear(startDate));
        lastStartDate = DateUtils.getFirstDateOfHalfYear(DateUtils.addMonth(startDate, -6));
        lastEndDate = DateUtils.trunc(DateUtils.getLastDateOfHalfYear(lastStartDate));
        break;
      case "season":
        startDate = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(executeTime, -3));
        endDate = DateUtils.trunc(DateUtils.getLastDateOfSeason(startDate));
        lastStartDate = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(startDate, -3));
        lastEndDate = DateUtils.trunc(DateUtils.getLastDateOfSeason(lastStartDate));
        break;
      case "month":
      default:
        startDate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(executeTime, -1));
        endDate = DateUtils.trunc(DateUtils.getLastDateOfMonth(startDate));
        lastStartDate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(startDate, -1));
        lastEndDate = DateUtils.trunc(DateUtils.getLastDateOfMonth(lastStartDate));
        break;
    }
    return new DateRangeVo(startDate, endDate, lastStartDate, lastEndDate);
  }

  /**
   * Unlike initStartAndEndDate, this returns the period that contains now, under the keys
   * startdate and enddate. An unrecognised limit gives an empty map.
   */
  public static Map<String, Date> getDateRange(String limit, Date now) {
    Map<String, Date> result = new HashMap<>(16);
    if ("month".equals(limit)) {
      result.put("startdate", DateUtils.getFirstDateOfMonth(now));
      result.put("enddate", DateUtils.getLastDateOfMonth1(now));
    } else if ("season".equals(limit)) {
      result.put("startdate", DateUtils.getFirstDateOfSeason(now));
      result.put("enddate", DateUtils.trunc(DateUtils.getLastDateOfSeason(now)));
    } else if ("year".equals(limit)) {
      result.put("startdate", DateUtils.getFirstDateOfYear(now));
      result.put("enddate", DateUtils.getLastDateOfYear(now));
    }
    return result;
  }

}
