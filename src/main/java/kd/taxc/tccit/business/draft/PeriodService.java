/*
 * Works out tax period date ranges as month lists, clipped month spans, quarter checks and
 * start/end maps. getPreTaxPeriod and getNowTaxPeriod branch on the draft purpose. For "sjjt" they
 * read the cycle of the provision plan in force at now and pass it to provisionPeriod with a
 * previous-period or current-period function. Otherwise preTaxPeriod and nowTaxPeriod read the
 * org's tax main record and its deadline setting to choose a month or a quarter. No state is kept
 * between calls and every method is static.
 */
package kd.taxc.tccit.business.draft;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.declare.servicehelper.TaxDeclareServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class PeriodService {

    /**
     * 按月添加时间段内所包含的月份
     */
    public static List<String> getPeriodList(Date skssqq, Date skssqz) {
        List<String> list = new ArrayList<>();
        // When both dates fall in the same month, the result has a single entry.
        if(DateUtils.formatMonth(skssqq).equals(DateUtils.formatMonth(skssqz))) {
            list.add(DateUtils.formatMonth(skssqq));
        } else {
            // The loop steps from the start date itself and compares months, so the end's month
            // counts whatever its day: 15 Jan to 10 Mar gives 2024-01, 2024-02 and 2024-03.
            while (DateUtils.formatMonth(skssqq).compareTo(DateUtils.formatMonth(skssqz)) <= 0) {
                list.add(DateUtils.formatMonth(skssqq));
                skssqq = DateUtils.addMonth(skssqq, 1);
            }
        }
        return list;
    }

    public static DynamicObject loadTaxMain(String orgId) {
        // The TaxResult is unwrapped with getData and its success flag is not checked; orgId must
        // parse as a long or parseLong throws NumberFormatException.
        return TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId)).getData();
    }

    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(String orgId) {
       return TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId));
    }


    /**
     * Intersects the months of the query range with the months of realZone and widens the overlap
     * to whole months. realZone is read as two date strings, start at index 0 and end at index 1.
     * An empty list gives an empty result. Example: a query from January to June and a realZone
     * from 10 March to 20 December give 1 March and 30 June.
     */
    public static List<Date> getRealDates(List<String> realZone, Date queryStart, Date queryEnd) {
        List<Date> result = new ArrayList<>();
        if (realZone.isEmpty()) {
            return result;
        }
        List<String> queryList = getPeriodList(queryStart, queryEnd);
        List<String> realList = getPeriodList(DateUtils.stringToDate(realZone.get(0)), DateUtils.stringToDate(realZone.get(1)));
        // retainAll keeps only the months found in both lists; the entries are yyyy-MM strings, so
        // sorting them as text orders them by month.
        queryList.retainAll(realList);
        Collections.sort(queryList);
        if (queryList.isEmpty()) {
            return result;
        }
        // The result holds the first day of the earliest shared month at index 0 and the last day
        // of the latest shared month at index 1.
        result.add(DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(queryList.get(0), "yyyy-MM")));
        result.add(DateUtils.getLastDateOfMonth(DateUtils.stringToDate(queryList.get(queryList.size() - 1), "yyyy-MM")));

        return  result;
    }

    /**
     * True only for a span of exactly one calendar quarter within one year. The start month must
     * be two before the end month and be 1, 4, 7 or 10, the start must be the first day of its
     * month and the end the last day of its month. Example: 1 April to 30 June passes; 2 April to
     * 30 June fails the day check; 1 February to 30 April fails the month check.
     */
    public static boolean isValidSeasonalDates(Date startdate, Date enddate) {
        int startdateYear = DateUtils.getYearOfDate(startdate);
        int enddateYear = DateUtils.getYearOfDate(enddate);
        if (startdateYear != enddateYear) {
            return false;
        }
        int startdateMonth = DateUtils.getMonthOfDate(startdate);
        int enddateMonth = DateUtils.getMonthOfDate(enddate);
        if (startdateMonth != enddateMonth - 2) {
            return false;
        }
        //判断起始月份和结束日期的合法性
        if (startdateMonth != 1 && startdateMonth != 4 && startdateMonth != 7 && startdateMonth != 10) {
            return false;
        }
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(startdate);
        Date lastDateOfMonth = DateUtils.getLastDateOfMonth(enddate);
        if (!DateUtils.format(firstDateOfMonth).equals(DateUtils.format(startdate))  || !DateUtils.format(lastDateOfMonth).equals(DateUtils.format(enddate))) {
            return false;
        }
        return true;
    }

    /**
     * Strings longer than seven characters are cut to their first seven, the yyyy-MM part of a
     * yyyy-MM-dd value. Null, blank or shorter strings come back unchanged.
     */
    public static String getTaxPeriod(String date)  {
        if (StringUtils.isNotBlank(date) && date.length() > 7) {
            return  date.substring(0,7);
        }
        return date;
    }

    /**
     * Steps back one month from the first day of the quarter holding currentMonth, which lands in
     * the last month of the previous quarter; from a May date this gives 1 March.
     */
    private static Date getBeforeSeasonLastMonth(Date currentMonth) {
        Date first = DateUtils.getFirstDateOfSeason(currentMonth);
        return  DateUtils.addMonth(first, -1);
    }

    /**
     * The years must match first. The twelve month numbers are then split into groups of three
     * (1-3, 4-6, 7-9 and 10-12), and the result is true only if one group holds both months.
     * February with March gives true; March with April gives false.
     */
    public static boolean isSameSeason(Date startMonth, Date endMonth) {
        if (DateUtils.getYearOfDate(startMonth) != DateUtils.getYearOfDate(endMonth)){
            return false;
        }
        List<Integer> month = Lists.newArrayList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10 ,11 ,12);
        List<List<Integer>> partitions = Lists.partition(month, 3);
        Integer startMonthValue = DateUtils.getMonthOfDate(startMonth);
        Integer endMonthValue = DateUtils.getMonthOfDate(endMonth);
        List<List<Integer>> list = partitions.stream().filter(t -> {
            return (t.contains(startMonthValue) && (t.contains(endMonthValue)));
        }).collect(Collectors.toList());
        return !CollectionUtils.isEmpty(list);
    }

    public static Map<String,Date> getPreTaxPeriod(String draftPurpose, String orgId, Date now) {
        // For "sjjt" the period follows the provision plan's cycle rather than the org's filing
        // deadline; when no cycle is found, the map's dates are null.
        if  ("sjjt".equals(draftPurpose)) {
            String cycle = getCycleByProvisionPlan(Collections.singletonList(Long.parseLong(orgId)), now);
           return  preProvisionPeriod(now,cycle);
        }

        return preTaxPeriod(orgId, now);
    }

    public static Map<String,Date> getNowTaxPeriod(String draftPurpose, String orgId, Date now) {
        if  ("sjjt".equals(draftPurpose)) {
            String cycle = getCycleByProvisionPlan(Collections.singletonList(Long.parseLong(orgId)), now);
            return  nowProvisionPeriod(now, cycle);
        }

        return  nowTaxPeriod(orgId, now);
    }

    /**
     * Queries provision share plans for the given orgs in the QYSDS category and the China tax
     * system, passing now as both range bounds. The cycle from the first record's rule entry is
     * returned; a failed query or an empty list gives null.
     */
    public static String getCycleByProvisionPlan(List<Long> orgIds, Date now) {
        TaxResult<DynamicObjectCollection> listTaxResult =  ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(orgIds, BaseTaxCategory.QYSDS, AccrualConstant.TAXSYSTEM_CHINA, now, now);
        List<DynamicObject> data = listTaxResult.getData();
        if (listTaxResult.isSuccess() && CollectionUtils.isNotEmpty(data)) {
            DynamicObject provisionPlan = data.get(0);
            return provisionPlan.getString("ruleentity.rule.cycle");
        }
        return null;
    }

    private static   Map<String, Date>  sjjtTaxPeriod(Date now, String cycle) {
        return DateUtils.getPrePeriodByTaxLimit(now, cycle);
    }

    public static Map<String,Date> preProvisionPeriod(Date now, String cycle) {
        return provisionPeriod(now,cycle,PeriodService::sjjtTaxPeriod);
    }

    public static Map<String,Date> nowProvisionPeriod(Date now, String cycle) {
        return provisionPeriod(now,cycle,DateUtils::getPeriodByTaxLimit);
    }

    /**
     * Both wrappers go through here. A blank cycle or a null now gives a map whose startDate and
     * endDate keys are present but null; otherwise the map from function is returned as it is.
     */
    public static Map<String, Date> provisionPeriod(Date now, String cycle, BiFunction<Date, String, Map<String, Date>> function) {
        Map<String, Date> result = new HashMap<>();
        if (StringUtils.isBlank(cycle) || now == null ) {
            result.put("startDate", null);
            result.put("endDate", null);
            return result;
        }
        return function.apply(now, cycle);
    }

    /**
     * The default is the previous calendar month measured from the system clock, not from now. It
     * is returned for a blank orgId or a null now, and it also stays when the deadline is neither
     * "aysb" nor "ajsb".
     */
    public static Map<String,Date> preTaxPeriod(String orgId, Date now) {
        Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(),-1));
        Date endDate = DateUtils.getLastDateOfMonth(startDate);
        Map<String, Date> result = new HashMap<>();
        if (StringUtils.isBlank(orgId) || now == null ) {
            result.put("startDate", startDate);
            result.put("endDate", endDate);
            return  result;
        }

        Date lastMonth = DateUtils.addMonth(now, -1);
        boolean exists = false;
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainQysdsByOrgIds(Collections.singletonList(Long.parseLong(orgId)));
        // exists becomes true only when the first tax main record has a non-empty
        // categoryentryentity collection; without such entries the quarter holding the month
        // before now is used.
        if (EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            exists = EmptyCheckUtils.isNotEmpty(taxResult.getData().get(0).getDynamicObjectCollection("categoryentryentity"));
        }
        if (!exists) {
            startDate = DateUtils.getFirstDateOfSeason(DateUtils.getFirstDateOfSeason(lastMonth));
            endDate = DateUtils.getLastDateOfSeason(DateUtils.getLastDateOfSeason(lastMonth));
            result.put("startDate", startDate);
            result.put("endDate", endDate);
            return result;
        }

        Date currentMonth = now;
        String deadline = TaxDeclareServiceHelper.getOrgLimit(Long.parseLong(orgId));
        if (deadline == null) {
            deadline = TaxDeclareServiceHelper.getOrgLimit(Long.parseLong(orgId));
        }
       // "aysb" gives the whole month before now. "ajsb" gives the quarter before the one holding
       // now. In May, lastMonth is April, which is in the same quarter, so
       // getBeforeSeasonLastMonth gives March and the range is 1 January to 31 March. In April,
       // lastMonth is March, in another quarter, and March's quarter is the same January to March.
       if ("aysb".equals(deadline)) {
            startDate = DateUtils.getFirstDateOfMonth(lastMonth);
            endDate = DateUtils.getLastDateOfMonth(lastMonth);
        } else if ("ajsb".equals(deadline)) {
           if (isSameSeason(currentMonth, lastMonth)) {
               Date seasonLastMonth = getBeforeSeasonLastMonth(currentMonth);
               deadline = TaxDeclareServiceHelper.getOrgLimit(Long.parseLong(orgId));
               if ("aysb".equals(deadline)) {
                   startDate = DateUtils.getFirstDateOfMonth(seasonLastMonth);
                   endDate = DateUtils.getLastDateOfMonth(seasonLastMonth);
               } else {
                   startDate = DateUtils.getFirstDateOfSeason(seasonLastMonth);
                   endDate = DateUtils.getLastDateOfSeason(seasonLastMonth);
               }
           } else {
               startDate = DateUtils.getFirstDateOfSeason(DateUtils.getFirstDateOfSeason(lastMonth));
               endDate = DateUtils.getLastDateOfSeason(DateUtils.getLastDateOfSeason(lastMonth));
           }
       }
        result.put("startDate", startDate);
        result.put("endDate", endDate);
        return  result;
    }

    /**
     * The current-period counterpart of preTaxPeriod. The default is the current calendar month by
     * the system clock. Without category entries the result is the quarter holding now. "aysb"
     * gives the month of now, "ajsb" gives its quarter, and any other deadline keeps the default
     * month.
     */
    public static Map<String,Date> nowTaxPeriod(String orgId, Date now) {
        Date startDate = DateUtils.getFirstDateOfMonth(new Date());
        Date endDate = DateUtils.getLastDateOfMonth(startDate);
        Map<String, Date> result = new HashMap<>();
        if (StringUtils.isBlank(orgId) || now == null ) {
            result.put("startDate", startDate);
            result.put("endDate", endDate);
            return  result;
        }
        boolean exists = false;
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainQysdsByOrgIds(Collections.singletonList(Long.parseLong(orgId)));
        if (EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            exists = EmptyCheckUtils.isNotEmpty(taxResult.getData().get(0).getDynamicObjectCollection("categoryentryentity"));
        }
        if (!exists) {
            startDate = DateUtils.getFirstDateOfSeason(now);
            endDate = DateUtils.getLastDateOfSeason(now);
            result.put("startDate", startDate);
            result.put("endDate", endDate);
            return result;
        }

        String deadline = TaxDeclareServiceHelper.getOrgLimit(Long.parseLong(orgId));
        if (deadline == null) {
            deadline = TaxDeclareServiceHelper.getOrgLimit(Long.parseLong(orgId));
        }
        if ("aysb".equals(deadline)) {
            startDate = DateUtils.getFirstDateOfMonth(now);
            endDate = DateUtils.getLastDateOfMonth(now);
        } else if ("ajsb".equals(deadline)) {
            startDate = DateUtils.getFirstDateOfSeason(DateUtils.getFirstDateOfSeason(now));
            endDate = DateUtils.getLastDateOfSeason(DateUtils.getLastDateOfSeason(now));
        }
        result.put("startDate", startDate);
        result.put("endDate", endDate);
        return  result;
    }
}
