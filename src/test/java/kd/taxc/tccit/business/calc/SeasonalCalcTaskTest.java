/*
 * Runs SeasonalCalcTask through the scheduler's dispatch for the second quarter of 2024 of one org
 * and checks the drafts it writes. The seed gives a profit rule on account 6001 and an
 * exempt-income preference on 6111, monthly ledger amounts from March to June, first-quarter
 * drafts, and one adjustment of 5 on the quarter's income. Three runs in order show that only a
 * "refetch" run applies the adjustment, that another run drops it, and that the "sjjt" purpose
 * writes its own entities.
 */
package kd.taxc.tccit.business.calc;

import static kd.taxc.tccit.TestData.d;
import static kd.taxc.tccit.TestData.id;
import static kd.taxc.tccit.TestData.saved;
import static kd.taxc.tccit.business.engine.refactoring.SeasonalFixture.amounts;
import static kd.taxc.tccit.business.engine.refactoring.SeasonalFixture.ledger;
import static kd.taxc.tccit.business.engine.refactoring.SeasonalFixture.preference;
import static kd.taxc.tccit.business.engine.refactoring.SeasonalFixture.profitRule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tccit.business.engine.refactoring.SeasonalFixture;

public class SeasonalCalcTaskTest {

    /**
     * Id of the seeded org, used as the org in draft rows and task parameters.
     */
    private long orgId;

    @BeforeEach
    void seed() {
        MemoryStore.get().clear();
        DynamicObject org = SeasonalFixture.org("HQ", "ajsb");
        orgId = id(org);
        saved("tccit_seasonal_policy", "orgid", org, "startdate", d("2024-04-01"), "enddate", d("2024-06-30"),
                "draftpurpose", "nssb", "residenttype", "jmqy", "levytype", "czzs", "yjprofitslogic", "bnlje");
        profitRule(org, "011", "6001", "credit");
        DynamicObject exempt = preference(org, "1", "1", "6111", null);
        // March lies outside the quarter: only April to June count, giving 3000 on 6001 and 30 on
        // 6111 in the quarter's drafts.
        for (String month : Arrays.asList("2024-03-01", "2024-04-01", "2024-05-01", "2024-06-01")) {
            ledger(org, month, "6001", "1000");
            ledger(org, month, "6111", "10");
        }
        // the first quarter's drafts and a manual adjustment of the second quarter's income
        saved("tccit_yj_profits_sum", "org", orgId, "type", "income", "skssqq", d("2024-01-01"), "skssqz", d("2024-03-31"),
                "bqfse", new BigDecimal("900"), "bqlje", new BigDecimal("900"));
        // The first quarter's exempt income of 40, which the quarter's cumulative total builds on.
        saved("tccit_nontax_sum", "org", orgId, "taxorg", orgId, "rule", exempt, "skssqq", d("2024-01-01"),
                "skssqz", d("2024-03-31"), "nontaxtotal", new BigDecimal("40"));
        // An adjustment of 5 on profit item "011", the item of the 6001 rule; it survives only the
        // refetch run.
        saved("tccit_adjust_detail", "org", orgId, "taxorg", orgId, "skssqq", d("2024-04-01"), "skssqz", d("2024-06-30"),
                "entrytype", "profits", "itemnumber", "011", "adjustamount", new BigDecimal("5"));
    }

    /**
     * Every run uses the same org, quarter, declare type and levy type; only the purpose and
     * operateType change.
     */
    private TaskInfo run(String purpose, String operateType) {
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", String.valueOf(orgId));
        params.put("startdate", "2024-04-01");
        params.put("enddate", "2024-06-30");
        params.put(SeasonalCalcTask.ORG_LIST, Collections.singletonList(String.valueOf(orgId)));
        params.put(SeasonalCalcTask.DECLARETYPE, "100");
        params.put(SeasonalCalcTask.SHOW_NONTAX, "true");
        params.put("draftpurpose", purpose);
        params.put(SeasonalCalcTask.LEVY_TYPE, "czzs");
        params.put("operateType", operateType);
        // dispatch runs the task by class name with these params and returns its TaskInfo.
        return AbstractTask.dispatch(SeasonalCalcTask.class.getName(), params);
    }

    /**
     * Returns only the second quarter's income row, so the first-quarter row starting 2024-01-01
     * is never picked up.
     */
    private DynamicObject income(String entity) {
        return QueryServiceHelper.queryOne(entity, "sqfse,sqlje,bqfse,bqlje", new QFilter[]{
                new QFilter("type", "=", "income"), new QFilter("skssqq", "=", d("2024-04-01"))});
    }

    private static BigDecimal n(String value) {
        return new BigDecimal(value);
    }

    @Test
    void quarterRunWritesTheDraftsAppliesAdjustmentsOnlyOnRefetchAndKeepsPurposesApart() {
        // A finished run reports progress 100 and includes the period start in its data.
        TaskInfo info = run("nssb", "refetch");
        assertEquals(100, info.getProgress());
        assertTrue(info.getData().contains("\"skssqq\":\"2024-04-01\""));
        // profit line: the quarter's ledger plus the kept adjustment, beside the first quarter's cumulative amount
        DynamicObject income = income("tccit_yj_profits_sum");
        // sqlje takes the first quarter's 900; bqfse and bqlje are 1000 × 3 from the ledger plus
        // the adjustment of 5, which gives 3005. compareTo ignores scale, so 3005.00 also passes.
        assertEquals(0, n("900").compareTo(income.getBigDecimal("sqlje")));
        assertEquals(0, n("3005").compareTo(income.getBigDecimal("bqfse")));
        assertEquals(0, n("3005").compareTo(income.getBigDecimal("bqlje")));
        // exempt income: the quarter's 30 plus the first quarter's 40, which the loss make-up takes as line 4
        assertEquals(Arrays.asList("40", "70"), amounts("tccit_nontax_sum", "org", orgId, "nontaxtotal"));
        assertEquals(Collections.singletonList("70"), amounts("tccit_nontax_sum_m", "type", "1", "nontaxtotal"));
        assertEquals(Collections.singletonList("70"), amounts("tccit_recoup_deficit_sum", "item", "item4", "amount"));
        // Loss make-up item7 is the negative of item4 here: -70.
        assertEquals(Collections.singletonList("-70"), amounts("tccit_recoup_deficit_sum", "item", "item7", "amount"));
        assertEquals(9, QueryServiceHelper.query("tccit_fdctdyw_nstz_sum", "itemnumber", null).size());
        // The refetch run leaves the adjustment in the store.
        assertTrue(QueryServiceHelper.exists("tccit_adjust_detail", new QFilter[0]));

        // any other run clears the adjustments and replaces the quarter's rows
        run("nssb", null);
        // Without refetch the income is the ledger alone, 3000; the quarter's rows are replaced
        // rather than added to, so there are still 4 rows, and the adjustment is removed.
        assertEquals(0, n("3000").compareTo(income("tccit_yj_profits_sum").getBigDecimal("bqfse")));
        assertEquals(4, QueryServiceHelper.query("tccit_yj_profits_sum", "id", null).size());
        assertFalse(QueryServiceHelper.exists("tccit_adjust_detail", new QFilter[0]));

        // a provision run writes the provision drafts and leaves the declaration drafts alone
        run("sjjt", null);
        // A "sjjt" run writes the _sjjt entities, whose income is also 3000 because the adjustment
        // is already gone, while the "nssb" profit rows stay at 4.
        assertEquals(0, n("3000").compareTo(income("tccit_yj_profits_sum_sjjt").getBigDecimal("bqfse")));
        assertEquals(4, QueryServiceHelper.query("tccit_yj_profits_sum", "id", null).size());
        assertEquals(10, QueryServiceHelper.query("tccit_recoup_deficit_sum_sjjt", "id", null).size());
    }
}
