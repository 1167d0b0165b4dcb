/*
 * Checks PeriodService's period arithmetic on an in-memory store. It covers previous and current
 * tax periods per purpose, taken from an org's card or accrual plan, and provision periods per
 * cycle. It also covers the whole-month ranges where a query overlaps a real period. Dates go in
 * through TestData's d and come out through t, so every comparison is on "yyyy-MM-dd" text.
 */
package kd.taxc.tccit.business.draft;

import static kd.taxc.tccit.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

class PeriodServiceTest {

    @BeforeEach
    void clear() {
        MemoryStore.get().clear();
    }

    /**
     * Compares start and end as one list so a failure shows both; the no-plan case relies on t
     * giving null for a null date.
     */
    private static void assertPeriod(String start, String end, Map<String, Date> p) {
        assertEquals(Arrays.asList(start, end), Arrays.asList(t(p.get("startDate")), t(p.get("endDate"))));
    }

    /**
     * Formats each date in order, keeping duplicates, so a whole list compares as text.
     */
    private static List<String> dates(List<Date> dates) {
        List<String> out = new ArrayList<>();
        dates.forEach(x -> out.add(t(x)));
        return out;
    }

    @Test
    void quarterlyFilerGetsThePreviousAndCurrentQuarterFromItsCardOrAccrualPlan() {
        DynamicObject org = org("季", true);
        card(org, "qysds", "ajsb");
        accrualPlan(org, "season");
        String orgId = String.valueOf(id(org));
        Date may20 = d("2024-05-20");

        // May and April share a quarter, so the previous period is the first quarter
        assertPeriod("2024-01-01", "2024-03-31", PeriodService.getPreTaxPeriod("nssb", orgId, may20));
        assertPeriod("2024-04-01", "2024-06-30", PeriodService.getNowTaxPeriod("nssb", orgId, may20));
        assertPeriod("2024-01-01", "2024-03-31", PeriodService.getPreTaxPeriod("sjjt", orgId, may20));
        assertPeriod("2024-04-01", "2024-06-30", PeriodService.getNowTaxPeriod("sjjt", orgId, may20));
        // getCycleByProvisionPlan gives the plan's cycle for the listed org, here "season".
        assertEquals("season", PeriodService.getCycleByProvisionPlan(Collections.singletonList(id(org)), may20));
        // loadTaxMain is asked with the id as a string and returns a record whose "orgid" is the
        // org's numeric id.
        assertEquals(id(org), PeriodService.loadTaxMain(orgId).getLong("orgid"));
    }

    @Test
    void previousAndCurrentPeriodFollowTheDeadlineOrTheQuarterWithoutIncomeTaxCategory() {
        DynamicObject quarterly = org("季", true);
        DynamicObject monthly = org("月", true);
        DynamicObject vatOnly = org("增", true);
        DynamicObject noPlan = org("无", true);
        card(quarterly, "qysds", "ajsb");
        card(monthly, "qysds", "aysb");
        card(vatOnly, "zzs", "aysb");
        // April follows March of another quarter: the previous period is the quarter of March
        assertPeriod("2024-01-01", "2024-03-31", PeriodService.preTaxPeriod(String.valueOf(id(quarterly)), d("2024-04-15")));
        // Monthly filer: from 20 May the previous period is all of April and the current one all
        // of May.
        assertPeriod("2024-04-01", "2024-04-30", PeriodService.preTaxPeriod(String.valueOf(id(monthly)), d("2024-05-20")));
        assertPeriod("2024-05-01", "2024-05-31", PeriodService.nowTaxPeriod(String.valueOf(id(monthly)), d("2024-05-20")));
        // no income tax category: the quarter holding the previous month, or now
        assertPeriod("2024-04-01", "2024-06-30", PeriodService.preTaxPeriod(String.valueOf(id(vatOnly)), d("2024-05-20")));
        // From 20 August the current period is the third quarter, July to September.
        assertPeriod("2024-07-01", "2024-09-30", PeriodService.nowTaxPeriod(String.valueOf(id(vatOnly)), d("2024-08-20")));
        // accrual purpose without a plan: both dates null
        assertPeriod(null, null, PeriodService.getPreTaxPeriod("sjjt", String.valueOf(id(noPlan)), d("2024-05-20")));
        // A provision period early in the year looks back across the year end: 10 February with
        // "season" gives October to December 2023.
        assertPeriod("2023-10-01", "2023-12-31", PeriodService.preProvisionPeriod(d("2024-02-10"), "season"));
        // The "year" cycle covers the whole calendar year holding the date.
        assertPeriod("2024-01-01", "2024-12-31", PeriodService.nowProvisionPeriod(d("2024-02-10"), "year"));
    }

    @Test
    void realDatesAreTheWholeMonthsWhereQueryAndRealPeriodOverlap() {
        List<String> real = Arrays.asList("2024-02-15", "2024-08-10");
        // Real period 15 February to 10 August, query January to June: the overlap, 15 February to
        // 30 June, widens to 1 February to 30 June.
        assertEquals(Arrays.asList("2024-02-01", "2024-06-30"),
                dates(PeriodService.getRealDates(real, d("2024-01-01"), d("2024-06-30"))));
        // A query of 10 to 12 May lies inside the real period and widens to all of May.
        assertEquals(Arrays.asList("2024-05-01", "2024-05-31"),
                dates(PeriodService.getRealDates(real, d("2024-05-10"), d("2024-05-12"))));
        // the month of the end counts though its day is earlier than the start's
        assertEquals(Arrays.asList("2024-08-01", "2024-08-31"),
                dates(PeriodService.getRealDates(real, d("2024-08-01"), d("2024-08-31"))));
        // Each month from start to end is listed as "yyyy-MM", whatever the days are.
        assertEquals(Arrays.asList("2024-01", "2024-02", "2024-03"), PeriodService.getPeriodList(d("2024-01-15"), d("2024-03-10")));
        // No real dates give an empty list, not a range.
        assertTrue(PeriodService.getRealDates(Collections.<String>emptyList(), d("2024-01-01"), d("2024-12-31")).isEmpty());
    }
}
