/*
 * Tests DateRangeUtils. One test runs the previous-quarter filter against saved draft rows. The
 * other covers quarter codes from period bounds, the ewblxh lists for one quarter and for the gap
 * between two, and the month, season and year ranges around a given time. d, t and saved come from
 * TestData.
 */
package kd.taxc.tccit.common.utils;

import static kd.taxc.tccit.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class DateRangeUtilsTest {

    /**
     * The drafts are queried ordered by name, so the expected lists follow name order, not save
     * order.
     */
    private static List<String> names(QFilter filter) {
        List<String> names = new ArrayList<>();
        QueryServiceHelper.query("tccit_draft", "name", new QFilter[]{filter}, "name").forEach(r -> names.add(r.getString("name")));
        return names;
    }

    @Test
    void previousQuarterFilterMatchesTheWholeQuarterOrItsLastMonth() {
        MemoryStore.get().clear();
        // Each draft gives a name, a period start and a period end. Whole quarters mix with single
        // months, and g is a 2023 quarter used to check the year.
        String[][] drafts = {{"a-Q1", "2024-01-01", "2024-03-31"}, {"b-Mar", "2024-03-01", "2024-03-31"},
                {"c-Feb", "2024-02-01", "2024-02-29"}, {"d-Q2", "2024-04-01", "2024-06-30"},
                {"e-Jun", "2024-06-01", "2024-06-30"}, {"f-Q3", "2024-07-01", "2024-09-30"}, {"g-Q1-2023", "2023-01-01", "2023-03-31"}};
        for (String[] dr : drafts) {
            saved("tccit_draft", "name", dr[0], "skssqq", d(dr[1]), "skssqz", d(dr[2]));
        }
        // QUARTER_2 of 2024 matches all of Q1 (a) and its last month March (b), but not February
        // (c).
        assertEquals(Arrays.asList("a-Q1", "b-Mar"), names(DateRangeUtils.getDateQFilter(DateRangeUtils.QUARTER_2, "2024")));
        assertEquals(Arrays.asList("d-Q2", "e-Jun"), names(DateRangeUtils.getDateQFilter(DateRangeUtils.QUARTER_3, "2024")));
        // No September draft exists, so only the whole Q3 matches.
        assertEquals(Collections.singletonList("f-Q3"), names(DateRangeUtils.getDateQFilter(DateRangeUtils.QUARTER_4, "2024")));
        // The year argument picks the year, so 2023 matches only g.
        assertEquals(Collections.singletonList("g-Q1-2023"), names(DateRangeUtils.getDateQFilter(DateRangeUtils.QUARTER_2, "2023")));
        // QUARTER_1 matches none of the drafts.
        assertTrue(names(DateRangeUtils.getDateQFilter(DateRangeUtils.QUARTER_1, "2024")).isEmpty());
    }

    @Test
    void quarterCodesAndPeriodBounds() {
        assertEquals(DateRangeUtils.QUARTER_2, DateRangeUtils.getQuarter("2024-04-01", "2024-06-30"));
        // The start does not need to be the first day of the quarter. A range that spans two
        // quarters gives "" instead.
        assertEquals(DateRangeUtils.QUARTER_4, DateRangeUtils.getQuarter("2024-10-15", "2024-12-31"));
        assertEquals("", DateRangeUtils.getQuarter("2024-03-01", "2024-04-30"));
        // A quarter n gives 2×(n−1) items, so QUARTER_4 gives six, QUARTER_2 two and QUARTER_1
        // none.
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6"), DateRangeUtils.getEwblxh(DateRangeUtils.QUARTER_4));
        assertEquals(Arrays.asList("1", "2"), DateRangeUtils.getEwblxh(DateRangeUtils.QUARTER_2));
        assertTrue(DateRangeUtils.getEwblxh(DateRangeUtils.QUARTER_1).isEmpty());
        // With two quarters, the items run from after the second quarter's list up to the first
        // quarter's list. For QUARTER_4 and QUARTER_2 that means items 3 to 6.
        assertEquals(Arrays.asList("3", "4", "5", "6"), DateRangeUtils.getEwblxh(DateRangeUtils.QUARTER_4, DateRangeUtils.QUARTER_2));
        assertEquals(Arrays.asList("5", "6"), DateRangeUtils.getEwblxh(DateRangeUtils.QUARTER_4, DateRangeUtils.QUARTER_3));
        assertEquals(Arrays.asList("3", "4"), DateRangeUtils.getEwblxh(DateRangeUtils.QUARTER_3, DateRangeUtils.QUARTER_2));
        // With QUARTER_1 as the second quarter the result is empty, although QUARTER_2 on its own
        // gives two items.
        assertTrue(DateRangeUtils.getEwblxh(DateRangeUtils.QUARTER_2, DateRangeUtils.QUARTER_1).isEmpty());

        // The time of day is there to show which range bounds are truncated to midnight.
        Date now = d("2024-05-20 10:30");
        Map<String, Date> month = DateRangeUtils.getDateRange("month", now);
        // The month range runs from the first to the last day of May, both at midnight.
        assertEquals(Arrays.asList("2024-05-01", "2024-05-31"), Arrays.asList(t(month.get("startdate")), t(month.get("enddate"))));
        Map<String, Date> season = DateRangeUtils.getDateRange("season", now);
        assertEquals(Arrays.asList("2024-04-01", "2024-06-30"), Arrays.asList(t(season.get("startdate")), t(season.get("enddate"))));
        // the year end is not truncated and keeps the time of now
        Map<String, Date> year = DateRangeUtils.getDateRange("year", now);
        assertEquals(Arrays.asList("2024-01-01", "2024-12-31 10:30"), Arrays.asList(t(year.get("startdate")), t(year.get("enddate"))));
        // An unknown range type gives an empty map, not null.
        assertTrue(DateRangeUtils.getDateRange("halfyear", now).isEmpty());
    }
}
