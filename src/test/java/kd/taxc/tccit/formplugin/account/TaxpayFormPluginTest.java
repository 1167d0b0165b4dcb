/*
 * Tests the quarterly profit page by seeding the in-memory store with a seasonal policy, three
 * profit summary rows and adjustment rows, then opening the page with the params the host passes.
 * Every test opens the page through open(), then reads back the stored profit rows with stored()
 * and the loss make-up rows with recoup(). setUp empties the store and creates the org first,
 * because open() takes the id of the first bos_org row it finds. The tests cover merging confirmed
 * adjustments, picking the column by profit logic, a read-only unconfirmed open, and the
 * 13-integer-digit limit on saved amounts.
 */
package kd.taxc.tccit.formplugin.account;

import static kd.taxc.tccit.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The quarterly profit page under the calculation page of the draft, opened as the host does. */
class TaxpayFormPluginTest {

    private static final String FORM = "tccit_yj_profits";
    private static final String START = "2024-04-01";
    private static final String END = "2024-06-30";

    /**
     * Created in setUp and used by q2 for every seeded row, so q2 and profits() need setUp to have
     * run first.
     */
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        // Clearing first leaves this test's org as the only bos_org row, which is the one open()
        // picks.
        MemoryStore.get().clear();
        RequestContext.get().setCurrUserId(7L);
        org = org("甲公司", true);
    }

    /**
     * Stamps the row with the org and the quarter, then applies name/value pairs. An odd-length
     * array fails on fieldValues[i + 1]. The saved row is returned so a test can change it and
     * save it again.
     */
    private DynamicObject q2(String entity, Object... fieldValues) {
        DynamicObject row = obj(entity, "org", org, "skssqq", d(START), "skssqz", d(END));
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return save(row);
    }

    /** The provision draft's policy of the quarter and its profit lines: income 100/50, cost 40/10, profit 300/200. */
    private void profits(String yjprofitslogic) {
        saved("tccit_seasonal_policy", "orgid", id(org), "startdate", d(START), "enddate", d(END), "draftpurpose", "sjjt",
                "residenttype", "jmqy", "levytype", "czzs", "yjprofitslogic", yjprofitslogic);
        q2("tccit_yj_profits_sum_sjjt", "type", "income", "bqfse", new BigDecimal("100"), "sqlje", new BigDecimal("50"));
        q2("tccit_yj_profits_sum_sjjt", "type", "jcost", "bqfse", new BigDecimal("40"), "sqlje", new BigDecimal("10"));
        // The profit row's bqlje of 500 is only a starting value: after a confirmed open the first
        // test expects 1000, which is bqfse 800 plus sqlje 200.
        q2("tccit_yj_profits_sum_sjjt", "type", "profit", "bqfse", new BigDecimal("300"), "bqlje", new BigDecimal("500"),
                "sqlje", new BigDecimal("200"));
    }

    private static FormView open(String isConfirmSave, boolean readonly) {
        Map<String, Object> params = new HashMap<>();
        // Takes index 0 of all orgs, so exactly one org must exist when the page opens.
        params.put("orgid", String.valueOf(MemoryStore.get().all("bos_org").get(0).getPkValue()));
        params.put("skssqq", START);
        params.put("skssqz", END);
        params.put("draftpurpose", "sjjt");
        params.put("isConfirmSave", isConfirmSave);
        params.put("readonly", readonly);
        return FormView.open(FORM, params, null);
    }

    private BigDecimal stored(String type, String field) {
        // queryOne relies on each type having exactly one row. A missing type would make
        // getBigDecimal fail on a null result.
        return QueryServiceHelper.queryOne("tccit_yj_profits_sum_sjjt", field, new QFilter[]{new QFilter("type", "=", type)})
                .getBigDecimal(field);
    }

    private BigDecimal recoup(String item) {
        // Filtering on the quarter's end date skips the previous quarter's seeded rows and reads
        // only what the page wrote for this quarter.
        return QueryServiceHelper.queryOne("tccit_recoup_deficit_sum_sjjt", "amount", new QFilter[]{
                new QFilter("item", "=", item), new QFilter("skssqz", "=", d(END))}).getBigDecimal("amount");
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "800" matches 800.00.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    @Test
    void confirmedAdjustmentsAreMergedTheLossMakeUpRecalculatedAndTheAdjustedCellMarked() {
        profits("bqfse");
        // An adjustment of 800 on item 013, plus a record for the same item, which is what marks
        // the cell.
        q2("tccit_adjust_detail_sjjt", "entrytype", "profits", "itemnumber", "013", "totalamount", new BigDecimal("800"));
        q2("tccit_adjust_record_sjjt", "entrytype", "profits", "itemnumber", "013");
        // The previous quarter's item8 loss of 300, which the page carries into this quarter.
        saved("tccit_recoup_deficit_sum_sjjt", "org", org, "skssqq", d("2024-01-01"), "skssqz", d("2024-03-31"),
                "item", "item8", "amount", new BigDecimal("300"));

        FormView page = open("true", false);

        assertEquals(3, page.getModel().getEntryRowCount("entryentity"));
        assertEquals("profit", page.getModel().getValue("type", 2));
        // The 800 replaces the seeded 300 rather than being added to it.
        assertAmount("800", (BigDecimal) page.getModel().getValue("bqfse", 2));
        assertAmount("800", stored("profit", "bqfse"));
        assertAmount("1000", stored("profit", "bqlje"));
        assertAmount("100", stored("income", "bqfse"));
        // Income is recomputed as well: 100 + sqlje 50 = 150.
        assertAmount("150", stored("income", "bqlje"));
        // item1 takes profit bqlje 1000, item8 and item9 carry the earlier 300, and item10 is 1000
        // − 300 = 700.
        assertAmount("1000", recoup("item1"));
        assertAmount("300", recoup("item8"));
        assertAmount("300", recoup("item9"));
        assertAmount("700", recoup("item10"));
        // Exactly one style, on row 2 of bqfse, matching the single adjust record.
        CellStyle marked = ((EntryGrid) page.getControl("entryentity")).getCellStyles().get(0);
        assertEquals(2, marked.getRow());
        assertEquals("bqfse", marked.getFieldKey());
        assertEquals(1, ((EntryGrid) page.getControl("entryentity")).getCellStyles().size());
    }

    @Test
    void eachKindOfAdjustmentGoesToItsOwnColumn() {
        profits("bqfse");
        // The "profits-bqlje" kind targets bqlje, and no adjust record is needed for either amount
        // to be merged.
        q2("tccit_adjust_detail_sjjt", "entrytype", "profits-bqlje", "itemnumber", "013", "totalamount", new BigDecimal("50"));
        q2("tccit_adjust_detail_sjjt", "entrytype", "profits", "itemnumber", "013", "totalamount", new BigDecimal("800"));
        open("true", false);
        assertAmount("800", stored("profit", "bqfse"));
        // 50 is the adjustment itself, not 800 + 200, so a bqlje adjustment overrides the derived
        // sum.
        assertAmount("50", stored("profit", "bqlje"));
    }

    @Test
    void theProfitLogicPicksTheColumnAndTheKindOfAdjustmentAndNothingIsMergedUnlessConfirmed() {
        profits("bnlje");
        // Item 011 lands on the income row in the assertions below.
        q2("tccit_adjust_detail_sjjt", "entrytype", "profits-bqlje", "itemnumber", "011", "totalamount", new BigDecimal("999"));

        // Opened unconfirmed and read-only: nothing is written, and the grid is disabled.
        FormView unconfirmed = open("false", true);
        assertAmount("0", stored("income", "bqlje"));
        assertEquals(Boolean.FALSE, unconfirmed.getEnable("entryentity"));

        FormView page = open("true", false);
        assertAmount("999", stored("income", "bqlje"));
        assertAmount("100", stored("income", "bqfse"));
        assertAmount("500", stored("profit", "bqlje"));
        // Under bnlje logic the bqfse column is hidden and bqfse is the key left without a link.
        assertEquals(Boolean.FALSE, page.getVisible("bqfse"));
        assertEquals(Collections.singletonList("bqfse"), noLink(page));

        DynamicObject policy = QueryServiceHelper.queryOne("tccit_seasonal_policy", "id", null);
        // Resaving under the same id switches the only policy to bqfse logic.
        saved("tccit_seasonal_policy", "id", policy.getPkValue(), "orgid", id(org), "startdate", d(START), "enddate", d(END),
                "draftpurpose", "sjjt", "residenttype", "jmqy", "levytype", "czzs", "yjprofitslogic", "bqfse");
        FormView byCurrentAmount = open("false", false);
        assertEquals(Boolean.TRUE, byCurrentAmount.getVisible("bqfse"));
        // With bqfse logic the column shows, and the no-link key moves to bqlje.
        assertEquals(Collections.singletonList("bqlje"), noLink(byCurrentAmount));
    }

    /** The links the page leaves off a cell as the grid packs it. */
    private static java.util.List<String> noLink(FormView page) {
        // The cell is always keyed bqfse and packaged against row 0, so only the returned no-link
        // keys vary with the page's logic.
        FieldEdit cell = new FieldEdit();
        cell.setKey("bqfse");
        cell.setView(page);
        EntryGrid grid = page.getControl("entryentity");
        return grid.packageData(new PackageDataEvent(cell, page.getModel().getEntryRowEntity("entryentity", 0))).getNoLinkKey();
    }

    @Test
    void amountsOfMoreThanThirteenIntegerDigitsAreNotSaved() {
        profits("bqfse");
        // 9999999999799.99 + profit sqlje 200 = 9999999999999.99, which is 13 integer digits and
        // saves without an error.
        DynamicObject adjustment = q2("tccit_adjust_detail_sjjt", "entrytype", "profits", "itemnumber", "013",
                "totalamount", new BigDecimal("9999999999799.99"));
        FormView page = open("true", false);
        assertTrue(page.getShown("error").isEmpty());
        assertAmount("9999999999999.99", stored("profit", "bqlje"));

        // 9999999999800 + 200 = 10000000000000, which is 14 integer digits.
        adjustment.set("totalamount", new BigDecimal("9999999999800"));
        save(adjustment);
        page = open("true", false);
        assertEquals("数据保存失败,金额整数位长度不能超过13位", page.getShown("error").get(0));
        // The save is refused, so the stored profit and item1 keep the previous run's values while
        // the model still holds the larger sum.
        assertAmount("9999999999999.99", stored("profit", "bqlje"));
        assertAmount("9999999999999.99", recoup("item1"));
        assertAmount("10000000000000", (BigDecimal) page.getModel().getValue("bqlje", 2));
    }
}
