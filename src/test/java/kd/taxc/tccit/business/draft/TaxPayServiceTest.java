package kd.taxc.tccit.business.draft;

import static kd.taxc.tccit.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class TaxPayServiceTest {

    private DynamicObject org;

    @BeforeEach
    void setUp() {
        // Cleared first so the declarations saved below are the only ones the lookups can find.
        MemoryStore.get().clear();
        org = org("甲", true);
        // last quarter's declarations: the prepayment return (profit 1000) and the deemed-levy one
        DynamicObject jb = saved("tcvat_nsrxx", "org", org, "type", "qysdsjb", "skssqq", d("2024-01-01"), "skssqz", d("2024-03-31"));
        saved("tccit_qysds_zb", "sbbid", jb.getPkValue(), "ewblxh", "1", "yysr", new BigDecimal("3000"), "yycb", new BigDecimal("2000"), "lrze", new BigDecimal("1000"));
        DynamicObject hd = saved("tcvat_nsrxx", "org", org, "type", "qysds_hdzs_jb", "skssqq", d("2024-01-01"), "skssqz", d("2024-03-31"));
        saved("tccit_hdzs2018_zb", "sbbid", hd.getPkValue(), "ewblxh", "1", "srze", new BigDecimal("800"), "yssrecycbfyze", new BigDecimal("600"));
    }

    /** A seasonal policy of the org for the period, saved and read back as the draft gets it. */
    private DynamicObject policy(String resident, String levy, String logic, String from, String to, String collectWay) {
        DynamicObject p = saved("tccit_seasonal_policy", "orgid", org, "residenttype", resident, "levytype", levy,
                "yjprofitslogic", logic, "startdate", d(from), "enddate", d(to), "checkcollectway", collectWay);
        return BusinessDataServiceHelper.loadSingle(p.getPkValue(), "tccit_seasonal_policy");
    }

    private static BigDecimal n(String v) {
        return new BigDecimal(v);
    }

    @Test
    void cumulativeProfitAddsThisQuarterToLastQuartersDeclaredProfit() {
        DynamicObject q2 = policy("jmqy", "czzs", "bqfse", "2024-04-01", "2024-06-30", null);
        // Profit ("013") while declaring is the declared 1000 plus 250; the given previous total
        // of 999 is not used.
        assertEquals(n("1250"), TaxPayService.getBqlje(q2, "013", n("250"), n("999"), "nssb"));
        // Income ("011") is the declared 3000 plus 100, and a null previous total is accepted.
        assertEquals(n("3100"), TaxPayService.getBqlje(q2, "011", n("100"), null, "nssb"));
    }

    @Test
    void cumulativeAmountPerLevyTypeProfitLogicAndPurpose() {
        DynamicObject q2 = policy("jmqy", "czzs", "bqfse", "2024-04-01", "2024-06-30", null);
        // declaring: cost comes from "yycb", an unmapped code reads nothing from the declaration
        assertEquals(n("2250"), TaxPayService.getBqlje(q2, "012", n("250"), null, "nssb"));
        assertEquals(n("250"), TaxPayService.getBqlje(q2, "014", n("250"), null, "nssb"));
        // accrual purpose adds the given previous total; an unknown purpose gives zero
        assertEquals(n("349"), TaxPayService.getBqlje(q2, "013", n("250"), n("99"), "sjjt"));
        assertEquals(BigDecimal.ZERO, TaxPayService.getBqlje(q2, "013", n("250"), n("99"), "other"));
        // first quarter: no earlier declaration in the year, so only this period's amount
        DynamicObject q1 = policy("jmqy", "czzs", "bqfse", "2024-01-01", "2024-03-31", null);
        // With no earlier declaration in the year, the last declaration id is "0".
        assertEquals("0", TaxPayService.getLastSbbId(String.valueOf(id(org)), "qysdsjb", d("2024-01-01"), d("2024-03-31")));
        assertEquals(n("250"), TaxPayService.getBqlje(q1, "013", n("250"), null, "nssb"));
        // "bnlje": the amount is already cumulative
        assertEquals(n("250"), TaxPayService.getBqlje(policy("jmqy", "czzs", "bnlje", "2024-04-01", "2024-06-30", null), "013", n("250"), n("99"), "nssb"));
        // deemed levy: income from the deemed return, cost only when levied on cost
        DynamicObject hdzs = policy("jmqy", "hdzs", "bqfse", "2024-04-01", "2024-06-30", "rate-cost");
        // Income comes from the deemed return, 800 plus 100; cost is 600 plus 100, as the levy is
        // on cost.
        assertEquals(n("900"), TaxPayService.getBqlje(hdzs, "011", n("100"), n("5"), "nssb"));
        assertEquals(n("700"), TaxPayService.getBqlje(hdzs, "012", n("100"), n("5"), "nssb"));
        // Profit is zero when declaring under deemed levy, but the sum 100 plus 5 under accrual.
        assertEquals(BigDecimal.ZERO, TaxPayService.getBqlje(hdzs, "013", n("100"), n("5"), "nssb"));
        assertEquals(n("105"), TaxPayService.getBqlje(hdzs, "013", n("100"), n("5"), "sjjt"));
        // the deemed-levy branch does not look at the resident type
        DynamicObject hdzsIncome = policy("fjmqy", "hdzs", "bqfse", "2024-04-01", "2024-06-30", "rate-income");
        // Levied on income, the cost code adds the given previous total instead: 100 plus 5.
        assertEquals(n("105"), TaxPayService.getBqlje(hdzsIncome, "012", n("100"), n("5"), "nssb"));
        // A cumulative logic ("bnlje") returns this period's amount as it is.
        assertEquals(n("100"), TaxPayService.getBqlje(policy("jmqy", "hdzs", "bnlje", "2024-04-01", "2024-06-30", null), "011", n("100"), n("5"), "nssb"));
        // a non-resident enterprise levied by audit, or no policy: zero
        assertEquals(BigDecimal.ZERO, TaxPayService.getBqlje(policy("fjmqy", "czzs", "bqfse", "2024-04-01", "2024-06-30", null), "013", n("100"), n("5"), "sjjt"));
        assertEquals(BigDecimal.ZERO, TaxPayService.getBqlje(null, "013", n("100"), n("5"), "nssb"));
    }
}
