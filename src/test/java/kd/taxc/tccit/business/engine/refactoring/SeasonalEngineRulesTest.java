/*
 * Runs the seasonal draft engines and AddDeductionService over data saved to the in-memory store
 * and checks their rules. These cover reduction rates, cumulative amounts that restart with the
 * year, which orgs a declare type reads, and when the add deduction is calculated or carried on.
 * They also cover the real-estate cumulative lines and the loss make-up lines. Each test saves
 * rules, ledgers and earlier sums through SeasonalFixture and TestData and builds an EngineModel
 * for an org and period. It then reads the rows calDraftData returns or the summaries the engine
 * leaves in its DraftEngineContext, comparing amounts as plain text.
 */
package kd.taxc.tccit.business.engine.refactoring;

import static kd.taxc.tccit.TestData.d;
import static kd.taxc.tccit.TestData.id;
import static kd.taxc.tccit.TestData.obj;
import static kd.taxc.tccit.TestData.saved;
import static kd.taxc.tccit.business.engine.refactoring.SeasonalFixture.ledger;
import static kd.taxc.tccit.business.engine.refactoring.SeasonalFixture.model;
import static kd.taxc.tccit.business.engine.refactoring.SeasonalFixture.plain;
import static kd.taxc.tccit.business.engine.refactoring.SeasonalFixture.preference;
import static kd.taxc.tccit.business.engine.refactoring.SeasonalFixture.profitRule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tccit.business.draft.AddDeductionService;
import kd.taxc.tccit.common.enums.AddDeductionScene;

public class SeasonalEngineRulesTest {

    @BeforeEach
    void clear() {
        // Rules, ledgers and saved sums all live in the shared MemoryStore, so each test starts
        // empty.
        MemoryStore.get().clear();
    }

    /** field of each row keyed by keyField, as plain text. */
    private static Map<String, String> byKey(List<DynamicObject> rows, String keyField, String field) {
        // The TreeMap keeps keys sorted for toString. A later row with the same key overwrites an
        // earlier one, and a non-decimal value goes through String.valueOf, so null reads "null".
        Map<String, String> result = new TreeMap<>();
        for (DynamicObject row : rows) {
            Object value = row.get(field);
            result.put(row.getString(keyField), value instanceof BigDecimal ? plain((BigDecimal) value) : String.valueOf(value));
        }
        return result;
    }

    private static DynamicObject row(String entity, Object... fieldValues) {
        return obj(entity, fieldValues);
    }

    @Test
    void reductionRatesFollowThePreferenceTypeTheYearsSinceTheIncomeAndTheThresholds() {
        DynamicObject org = SeasonalFixture.org("HQ", "ajsb");
        // type, the year the income began, the quarter's income
        Object[][] cases = {{"5", "2021-06-01", "100"}, {"7", "2024-01-01", "100"}, {"7", "2019-01-01", "100"},
                {"8", "2014-01-01", "100"}, {"13", "2015-03-01", "100"}, {"4", null, "100"}, {"6", null, "6000000"}};
        for (int i = 0; i < cases.length; i++) {
            // Each case gets its own key "A" + i, pairing one preference with one ledger entry
            // carrying the quarter's income.
            preference(org, "3", (String) cases[i][0], "A" + i, cases[i][1] == null ? null : d((String) cases[i][1]));
            ledger(org, "2024-02-01", "A" + i, (String) cases[i][2]);
        }
        List<DynamicObject> rows = new IncredEngine(new DraftEngineContext()).calDraftData(model(org, "2024-01-01", "2024-03-31"));
        Map<String, String> ratio = new HashMap<>();
        Map<String, String> present = new HashMap<>();
        for (DynamicObject row : rows) {
            // Keys are the discount type plus the first four characters of "rule.datefield";
            // without a date String.valueOf gives "null", so type 4 reads "4/null".
            String key = row.getString("discounttype") + "/" + String.valueOf(row.getString("rule.datefield")).substring(0, 4);
            ratio.put(key, plain(row.getBigDecimal("reductratio")));
            present.put(key, plain(row.getBigDecimal("incredpresent")));
        }
        // three years after: half; in the first year: whole; five years after a two-year exemption: nothing;
        // ten years after: nothing; in the tenth year: whole; halved type: half
        assertEquals("0.5", ratio.get("5/2021"));
        assertEquals("1", ratio.get("7/2024"));
        assertEquals("0", ratio.get("7/2019"));
        assertEquals("0", ratio.get("8/2014"));
        assertEquals("1", ratio.get("13/2015"));
        // Income 100 at ratio 0.5 gives 50 present; type 4 has no date and still gets 50.
        assertEquals("50", present.get("5/2021"));
        assertEquals("50", present.get("4/null"));
        // technology transfer: 5 million in full, the part above it halved
        assertEquals("5500000", present.get("6/null"));
    }

    @Test
    void cumulativeAmountsAddThePreviousPeriodAndRestartWithTheYear() {
        DynamicObject org = SeasonalFixture.org("HQ", "ajsb");
        long orgId = id(org);
        // A type "1" preference on account 6111, whose ledger has 10 in February and 20 in May.
        DynamicObject exempt = preference(org, "1", "1", "6111", null);
        ledger(org, "2024-02-01", "6111", "10");
        ledger(org, "2024-05-01", "6111", "20");
        // This October to December 2023 sum of 500 belongs to the previous year and is not carried
        // into 2024.
        saved("tccit_nontax_sum", "org", orgId, "taxorg", orgId, "rule", exempt, "skssqq", d("2023-10-01"),
                "skssqz", d("2023-12-31"), "nontaxtotal", new BigDecimal("500"));
        saved("tccit_nontax_sum", "org", orgId, "taxorg", orgId, "rule", exempt, "skssqq", d("2024-01-01"),
                "skssqz", d("2024-03-31"), "nontaxtotal", new BigDecimal("40"));
        NontaxEngine nontax = new NontaxEngine(new DraftEngineContext());
        // First quarter: only February's 10, since the 2023 sum is dropped at the start of the
        // year.
        assertEquals("10", plain(nontax.calDraftData(model(org, "2024-01-01", "2024-03-31")).get(0).getBigDecimal("nontaxtotal")));
        // Second quarter: the saved first-quarter sum of 40, not the computed 10, plus May's 20
        // gives 60.
        assertEquals("60", plain(nontax.calDraftData(model(org, "2024-04-01", "2024-06-30")).get(0).getBigDecimal("nontaxtotal")));

        // a monthly declarer's profit lines: January carries December's amount but restarts the cumulative one
        DynamicObject monthly = SeasonalFixture.org("M", "aysb");
        // The income line "011" of the monthly org reads account 6001 on the credit side.
        profitRule(monthly, "011", "6001", "credit");
        saved("tccit_yj_profits_sum", "org", id(monthly), "type", "income", "skssqq", d("2023-12-01"), "skssqz", d("2023-12-31"),
                "bqfse", new BigDecimal("7"), "bqlje", new BigDecimal("70"));
        saved("tccit_yj_profits_sum", "org", id(monthly), "type", "income", "skssqq", d("2024-01-01"), "skssqz", d("2024-01-31"),
                "bqfse", new BigDecimal("3"), "bqlje", new BigDecimal("30"));
        TaxpayEngine taxpay = new TaxpayEngine(new DraftEngineContext());
        DynamicObject january = taxpay.calDraftData(model(monthly, "2024-01-01", "2024-01-31")).get(0);
        DynamicObject february = taxpay.calDraftData(model(monthly, "2024-02-01", "2024-02-29")).get(0);
        // January's sqfse takes December's bqfse of 7, while sqlje restarts at 0 instead of taking
        // 70.
        assertEquals("7/0", plain(january.getBigDecimal("sqfse")) + "/" + plain(january.getBigDecimal("sqlje")));
        // February takes both amounts from January's saved row: 3 and 30.
        assertEquals("3/30", plain(february.getBigDecimal("sqfse")) + "/" + plain(february.getBigDecimal("sqlje")));
    }

    @Test
    void branchDeclareTypesReadTheDeclaringOrgOnly() {
        DynamicObject hq = SeasonalFixture.org("HQ", "ajsb");
        DynamicObject branch = SeasonalFixture.org("BR", "ajsb");
        for (DynamicObject org : Arrays.asList(hq, branch)) {
            profitRule(org, "011", "6001", "credit");
            profitRule(org, "022", "1001", "balance");
        }
        ledger(hq, "2024-01-01", "6001", "100");
        ledger(branch, "2024-01-01", "6001", "200");
        saved("gl_balance", "org", hq, "period", d("2024-01-01"), "account", "1001", "balance", new BigDecimal("10000"));
        saved("gl_balance", "org", branch, "period", d("2024-01-01"), "account", "1001", "balance", new BigDecimal("20000"));
        Map<String, String> income = new TreeMap<>();
        Map<String, String> assets = new TreeMap<>();
        for (String declareType : Arrays.asList("100", "210", "311", "312")) {
            // hq declares, and hq and branch are both passed to the model; only the declare type
            // changes between runs.
            EngineModel model = model(hq, "2024-01-01", "2024-01-31", hq, branch);
            model.addCustom("declaretype", declareType);
            income.put(declareType, byKey(new TaxpayEngine(new DraftEngineContext()).calDraftData(model), "type", "bqfse").get("income"));
            assets.put(declareType, byKey(new AssetsDataEngine(new DraftEngineContext()).calDraftData(model), "type", "bqamount").get("022"));
        }
        // the profit lines sum the orgs only for a head office (210); the assets for every type but a branch's
        assertEquals("{100=100, 210=300, 311=100, 312=100}", income.toString());
        // The "022" amount shows as balance over 10000: both orgs' 30000 gives 3, and hq's 10000
        // alone gives 1.
        assertEquals("{100=3, 210=3, 311=1, 312=1}", assets.toString());
    }

    @Test
    void addDeductionIsCalculatedInSeptemberAndCarriedOnAfter() {
        // The scene follows purpose, flag and period end: June gives nodisplay_noclac, September
        // display_calc, December display_last_rule, and October with "sjjt" display_last_month.
        assertEquals(AddDeductionScene.nodisplay_noclac, AddDeductionService.isSuitEndDate("nssb", true, d("2024-06-30")));
        assertEquals(AddDeductionScene.display_calc, AddDeductionService.isSuitEndDate("nssb", false, d("2024-09-30")));
        assertEquals(AddDeductionScene.display_last_rule, AddDeductionService.isSuitEndDate("nssb", true, d("2024-12-31")));
        assertEquals(AddDeductionScene.display_last_month, AddDeductionService.isSuitEndDate("sjjt", false, d("2024-10-31")));

        DynamicObject org = SeasonalFixture.org("HQ", "ajsb");
        preference(org, "5", "3", "5301", null);
        // The 400 in August falls in the third quarter; the 999 in November falls in the fourth
        // and does not count there.
        ledger(org, "2024-08-01", "5301", "400");
        ledger(org, "2024-11-01", "5301", "999");
        DraftEngineContext context = new DraftEngineContext();
        AddDeductionEngine engine = new AddDeductionEngine(context);
        // before September nothing is cleared or calculated
        engine.preWorkBeforeDelDraft(model(org, "2024-04-01", "2024-06-30"));
        // For the second quarter preWorkBeforeDelDraft records nothing to delete in the context.
        assertTrue(context.getDelDataMap().isEmpty());
        assertTrue(engine.calDraftData(model(org, "2024-04-01", "2024-06-30")).isEmpty());
        // the third quarter reads the rule; the fourth carries the third's expense on, whatever the ledger says
        List<DynamicObject> third = engine.calDraftData(model(org, "2024-07-01", "2024-09-30"));
        assertEquals("400/400", plain(third.get(0).getBigDecimal("income")) + "/" + plain(third.get(0).getBigDecimal("bnyffyjjkcze")));
        // Saving the third quarter's rows gives the fourth quarter a previous sum to carry on.
        SaveServiceHelper.save(third.toArray(new DynamicObject[0]));
        DynamicObject fourth = engine.calDraftData(model(org, "2024-10-01", "2024-12-31")).get(0);
        assertEquals("400/400", plain(fourth.getBigDecimal("income")) + "/" + plain(fourth.getBigDecimal("bnyffyjjkcze")));
    }

    @Test
    void aMonthlyDeclarerCarriesEachRuleOnWithItsOwnAdjustmentsOnly() {
        DynamicObject org = SeasonalFixture.org("M", "aysb");
        long orgId = id(org);
        DynamicObject[] rules = {preference(org, "5", "3", "5301", null), preference(org, "5", "3", "5302", null)};
        for (int i = 0; i < 2; i++) {
            // September sums: 100 for the first rule and 200 for the second.
            saved("tccit_add_deduction_sum", "org", orgId, "taxorg", orgId, "rule", rules[i], "skssqq", d("2024-09-01"),
                    "skssqz", d("2024-09-30"), "income", new BigDecimal(100 * (i + 1)));
        }
        // The October adjustment of 10 names only the first rule, through "ruleid".
        saved("tccit_adjust_detail", "org", orgId, "taxorg", orgId, "ruleid", id(rules[0]), "entrytype", "adddeduction",
                "skssqq", d("2024-10-01"), "skssqz", d("2024-10-31"), "adjustamount", BigDecimal.TEN);
        EngineModel model = model(org, "2024-10-01", "2024-10-31");
        model.addCustom("operateType", "refetch");
        Map<String, String> income = byKey(new AddDeductionEngine(new DraftEngineContext()).calDraftData(model), "rule", "income");
        // Refetching October carries each rule's September income on: 100 + 10 = 110 for the first
        // rule, and 200 unchanged for the second.
        assertEquals("110/200", income.get(String.valueOf(id(rules[0]))) + "/" + income.get(String.valueOf(id(rules[1]))));
    }

    @Test
    void realEstateLinesFiveAndSevenAddThePreviousCumulativeAmount() {
        DynamicObject org = SeasonalFixture.org("HQ", "ajsb");
        for (String[] line : new String[][]{{"005", "100"}, {"007", "30"}}) {
            saved("tccit_fdctdyw_nstz_sum", "org", id(org), "taxorg", id(org), "itemnumber", line[0], "skssqq", d("2024-01-01"),
                    "skssqz", d("2024-03-31"), "bnljje", new BigDecimal(line[1]));
        }
        DraftEngineContext context = new DraftEngineContext();
        // The returned rows are not used; the cumulative lines are read from the context summary
        // "RealEstateSpeBizEngine_summary1".
        new RealEstateSpeBizEngine(context).calDraftData(model(org, "2024-04-01", "2024-06-30"));
        Map<String, String> cumulative = byKey(context.getSummaryDataMap().get("RealEstateSpeBizEngine_summary1"), "itemnumber", "bnljje");
        assertEquals("100/30/-30", cumulative.get("005") + "/" + cumulative.get("007") + "/" + cumulative.get("008"));
    }

    @Test
    void lossMakeUpTakesTheSmallerOfLinesSevenAndEightWhenSevenIsPositive() {
        DynamicObject org = SeasonalFixture.org("HQ", "ajsb");
        long orgId = id(org);
        EngineModel model = model(org, "2024-04-01", "2024-06-30");
        // With these three flags set, the line-7 trace below subtracts the nontax, reduced and
        // increased-deduction amounts.
        model.addCustom("shownontax", "true");
        model.addCustom("showtreduced", "true");
        model.addCustom("showincred", "true");
        DraftEngineContext context = new DraftEngineContext();
        Map<String, List<DynamicObject>> rows = context.getSummaryDataMap();
        DynamicObject profit = row("tccit_yj_profits_sum", "type", "profit", "bqlje", new BigDecimal("1000"));
        // The other engines' summaries go straight into the context under the keys
        // getEachItemAmount reads; those engines are never run here.
        rows.put("TaxpayEngine_summary", Collections.singletonList(profit));
        rows.put("RealEstateSpeBizEngine_summary1", Collections.singletonList(row("tccit_fdctdyw_nstz_sum", "itemnumber", "009", "bnljje", new BigDecimal("100"))));
        rows.put("ZeroRatingInEngine_summary", Collections.singletonList(row("tccit_zeroratingin_sum", "zeroratinginamount", new BigDecimal("50"))));
        rows.put("NontaxEngine_summary", Collections.singletonList(row("tccit_nontax_sum", "nontaxtotal", new BigDecimal("30"))));
        rows.put("TreducedEngine_summary", Collections.singletonList(row("tccit_treduced_sum", "treducedtotal", new BigDecimal("20"))));
        rows.put("AddDeductionEngine_summary", Collections.singletonList(row("tccit_add_deduction_sum", "bnyffyjjkcze", new BigDecimal("10"))));
        rows.put("AssertAcceDepreEngine_summary", Collections.singletonList(row("tccit_assert_acce_sum",
                "xsjszjyhjsdzjje", new BigDecimal("60"), "zzzjje", new BigDecimal("20"))));
        rows.put("IncredEngine_summary", Collections.singletonList(row("tccit_incred_sum", "incredtotal", new BigDecimal("100"))));
        rows.put("TechTransEngine_summary_relate", Collections.singletonList(row("tccit_nontax_sum_m", "nontaxtotal", new BigDecimal("50"))));
        // the previous month's draft left 1000 unmade-up; one manual adjustment adds 200
        saved("tccit_recoup_deficit_sum", "org", orgId, "item", "item8", "skssqq", d("2024-03-01"), "skssqz", d("2024-03-31"),
                "amount", new BigDecimal("1000"));
        // Adjustments are passed in directly, not read from the store.
        DynamicObject[] adjustments = {row("tccit_adjust_detail", "adjustamount", new BigDecimal("200"))};
        RecoupDeficitEngine engine = new RecoupDeficitEngine(context);
        Map<String, String> source = new HashMap<>();
        Map<String, BigDecimal> lines = engine.getEachItemAmount(model, source, adjustments);
        // line 7 = 1000 + 100 - 50 - (30 + 20 + 10) - (60 - 20) - (100 + 50)
        assertEquals("800/1200/800/0", plain(lines.get("item7")) + "/" + plain(lines.get("item8")) + "/"
                + plain(lines.get("item9")) + "/" + plain(lines.get("item10")));
        assertEquals("lastdraft", source.get("item8amountresource"));

        // a declared annual return of last year gives line 8 instead; a loss this year makes up nothing
        DynamicObject annual = saved("tccit_quarterly_report", "org", orgId, "skssqq", d("2023-01-01"), "skssqz", d("2023-12-31"),
                "type", "qysdsnb", "declarestatus", "declared");
        saved("tccit_qysds_a106000", "sbbid", annual.getPkValue(), "ewblxh", "12", "kjz", new BigDecimal("300"));
        lines = engine.getEachItemAmount(model, source, new DynamicObject[0]);
        assertEquals("800/300/300/500", plain(lines.get("item7")) + "/" + plain(lines.get("item8")) + "/"
                + plain(lines.get("item9")) + "/" + plain(lines.get("item10")));
        assertEquals("lastdeclare", source.get("item8amountresource"));
        // The profit row still sits in the context list, so changing it changes what the next call
        // reads.
        profit.set("bqlje", new BigDecimal("-100"));
        lines = engine.getEachItemAmount(model, source, new DynamicObject[0]);
        assertEquals("-300/0/-300", plain(lines.get("item7")) + "/" + plain(lines.get("item9")) + "/" + plain(lines.get("item10")));
    }
}
