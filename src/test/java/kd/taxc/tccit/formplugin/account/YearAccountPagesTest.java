/*
 * Tests the year account pages (assets loss, depreciation, other assets) and the advert ledger
 * engine, all built on a shared YearDraftFixture. Each test creates rules and detail amounts
 * through the fixture, opens a page with the fixture's params, and compares grid columns read as
 * formatted strings, cell styles, opened dialogs and stored summary rows. Some formatted cells,
 * such as several totals, carry a "<nolink>" prefix in their string. The fixture's constructor
 * clears the store, and JUnit's default per-method instances give each test a fresh fixture;
 * recalculates() builds its own and clears the store again.
 */
package kd.taxc.tccit.formplugin.account;

import static kd.taxc.tccit.TestData.d;
import static kd.taxc.tccit.TestData.id;
import static kd.taxc.tccit.TestData.save;
import static kd.taxc.tccit.TestData.saved;
import static kd.taxc.tccit.formplugin.account.YearDraftFixture.END;
import static kd.taxc.tccit.formplugin.account.YearDraftFixture.START;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.tccit.business.calc.YearAdjustCalcTask;

/** The year account pages: recalculated on open while the draft and the return are open, shown with a total row, adjusted cells marked, links to the detail dialog. */
class YearAccountPagesTest {

    /**
     * The assets loss detail entity, shared by several tests.
     */
    private static final String LOSS_DETAIL = "tccit_assets_loss_detail";

    private final YearDraftFixture f = new YearDraftFixture();

    /**
     * Only the depreciation page needs a sheetname, which chooses between its tree and list
     * sheets.
     */
    private FormView open(String formId, String sheetname) {
        Map<String, Object> params = f.params();
        if (sheetname != null) {
            params.put("sheetname", sheetname);
        }
        return FormView.open(formId, params, null);
    }

    private static List<String> column(FormView view, String field) {
        // Reads the field of every entry row through getString, so amounts come back formatted.
        return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    private void adjustRecord(DynamicObject rule, String entrytype) {
        // Stores the rule's id as the item number, which is what marks that rule's cell as
        // adjusted on the page.
        saved("tccit_adjust_record", "org", id(f.org), "skssqq", d(START), "skssqz", d(END), "entrytype", entrytype,
                "itemnumber", String.valueOf(id(rule)));
    }

    private static void staleLossRow(YearDraftFixture f) {
        // A row named "旧" whose rule id 1 matches no seeded rule; if it is still present after
        // opening, no recalculation ran.
        saved("tccit_assets_loss_summary", "orgid", id(f.org), "skssqq", d(START), "skssqz", d(END), "itemno", 1,
                "ruleid", 1L, "name", "旧", "zzje", new BigDecimal("9"));
    }

    @Test
    void assetsLossPageRecalculatesShowsTheTotalMarksAdjustedCellsAndLinks() {
        // Draft and return both in status A, which lets the page recalculate.
        f.status("A", "A");
        staleLossRow(f);
        DynamicObject scrap = f.rule("报废", null, "7010301");
        DynamicObject special = f.rule("专项", null, "7010311");
        // A rule with no details, which produces no summary row.
        f.rule("其他", null, "70104");
        f.detail(LOSS_DETAIL, scrap, "assetsloss", "600");
        f.detail(LOSS_DETAIL, scrap, "assetsoriginal", "1000");
        f.detail(LOSS_DETAIL, scrap, "assetssumdepreciate", "300");
        f.detail(LOSS_DETAIL, scrap, "assetsabnormalincome", "50");
        f.detail(LOSS_DETAIL, scrap, "assetsdisposalincome", "150");
        f.detail(LOSS_DETAIL, scrap, "assetsdamagesincome", "50");
        f.detail(LOSS_DETAIL, special, "assetsloss", "100");
        saved("tccit_adjust_detail", "org", id(f.org), "skssqq", d(START), "skssqz", d(END), "entrytype", "assetsloss",
                "ruleid", id(scrap), "itemnumber", String.valueOf(id(scrap)), "adjustamount", new BigDecimal("10"));
        adjustRecord(scrap, "assetsloss");

        FormView view = open("tccit_assets_loss_tz", null);

        // base 1000 - 300 + 50 = 750, loss 750 - (150 + 50) = 550, adjustment booked 600 + 10 less 550
        assertEquals("[报废, 专项]", f.rows("tccit_assets_loss_summary", "name").stream().map(r -> r.getString("name")).collect(Collectors.toList()).toString());
        assertEquals("[报废, 专项, 合计]", column(view, "name").toString());
        // The total row is 610 + 100 = 710.
        assertEquals("[610.00, 100.00, <nolink>710.00]", column(view, "zzje").toString());
        assertEquals("[1,000.00, 0.00, <nolink>1,000.00]", column(view, "original").toString());
        assertEquals("[750.00, 0.00, 750.00]", column(view, "assetsbase").toString());
        assertEquals("[550.00, 0.00, 550.00]", column(view, "assetslossamount").toString());
        // The scrap adjustment is 610 − 550 = 60; the special rule has no base, so its whole 100
        // is the adjustment.
        assertEquals("[60.00, 100.00, 160.00]", column(view, "nstzje").toString());
        EntryGrid grid = view.getControl("entryentity");
        List<CellStyle> styles = grid.getCellStyles();
        assertEquals(1, styles.size());
        // One style, on row 0 of zzje, with the green back colour.
        assertEquals("0 zzje #DCFAE4", styles.get(0).getRow() + " " + styles.get(0).getFieldKey() + " " + styles.get(0).getBackColor());

        // Row 1 is the special rule, so its id is the one expected in the dialog params.
        grid.hyperLinkClick("disposalincome", 1);
        FormShowParameter dialog = view.getShownForms().get(0);
        assertEquals("tccit_detail_tz_dialog", dialog.getFormId());
        assertEquals(ShowType.Modal, dialog.getOpenStyle().getShowType());
        assertEquals("assetsdisposalincome " + id(special) + " " + LOSS_DETAIL, dialog.getCustomParams().get("entrytype") + " "
                + dialog.getCustomParams().get("ruleid") + " " + dialog.getCustomParams().get("entryname"));
    }

    @Test
    void depreciationPageShowsItsSheetAsATreeOrAList() {
        DynamicObject house = f.rule("房屋", YearDraftFixture.B105046_ITEM, "701020101");
        DynamicObject quick = f.rule("加速", YearDraftFixture.B105046_1_ITEM, "701020601");
        String[][] amounts = {{"zczzyz", "1000"}, {"bnzjtxzzje", "100"}, {"bnsszjtxze", "80"}, {"bnjszjtxje", "120"}, {"bnxsjszc", "50"}};
        // Both rules get the same five amounts.
        for (String[] amount : amounts) {
            f.detail("tccit_zczjtx_detail", house, amount[0], amount[1]);
            f.detail("tccit_zczjtx_detail", quick, amount[0], amount[1]);
        }

        FormView tree = open("tccit_zczjtx_tz", "B105046");
        assertEquals("[1, 1-1, 2]", column(tree, "itemno").toString());
        // The tree puts the house rule under a parent row named 固定资产 and ends with a total row.
        assertEquals("[固定资产, 房屋, 合计]", column(tree, "itemname").toString());
        // tax adjustment: book depreciation 100 less tax depreciation 80
        assertEquals("[20.00, 20.00, 20.00]", column(tree, "nstz").toString());
        assertEquals("[<nolink>80.00, 80.00, <nolink>80.00]", column(tree, "bnsszjtxze").toString());
        // Only the parent row is collapsed.
        assertArrayEquals(new int[]{0}, tree.<TreeEntryGrid>getControl("entryentity").getCollapsedRows());
        // The tree sheet hides jszjtxlx.
        assertEquals(Boolean.FALSE, tree.getVisible("jszjtxlx"));

        FormView list = open("tccit_zczjtx_tz", "B105046-1");
        assertEquals("[加速, 合计]", column(list, "itemname").toString());
        // the acceleration column shows the accelerated amount; the excess is 120 less the straight-line 50
        assertEquals("[120.00, <nolink>120.00]", column(list, "bnsszjtxze").toString());
        assertEquals("[70.00, 70.00]", column(list, "jszjtxtxtje").toString());
        // The list sheet hides nstz, which the tree shows.
        assertEquals(Boolean.FALSE, list.getVisible("nstz"));
        assertEquals(2, f.rows("tccit_zczjtx_summary", "sheetname").size());
    }

    @Test
    void otherAssetsPageShowsBookTaxAndTheirDifference() {
        DynamicObject other = f.rule("其他资产", null, "70104");
        f.detail("tccit_zctz_other_det", other, "zzje", "300");
        f.detail("tccit_zctz_other_det", other, "ssje", "200");
        // An adjust record of kind ssje marks the taxamount cell.
        adjustRecord(other, "ssje");

        FormView view = open("tccit_zc_other_tz", null);

        assertEquals("[其他资产, 合计]", column(view, "name").toString());
        // The item column holds the item number, and the total row holds "count".
        assertEquals("[70104, count]", column(view, "itemtype").toString());
        assertEquals("[300.00, <nolink>300.00]", column(view, "zzje").toString());
        assertEquals("[200.00, <nolink>200.00]", column(view, "taxamount").toString());
        assertEquals("[100.00, 100.00]", column(view, "nstzje").toString());
        EntryGrid grid = view.getControl("entryentity");
        assertEquals("0 taxamount", grid.getCellStyles().get(0).getRow() + " " + grid.getCellStyles().get(0).getFieldKey());
        // The link on taxamount passes ssje as the entry type.
        grid.hyperLinkClick("taxamount", 0);
        Map<String, Object> dialog = view.getShownForms().get(0).getCustomParams();
        assertEquals("ssje " + id(other) + " tccit_zctz_other_det", dialog.get("entrytype") + " " + dialog.get("ruleid") + " " + dialog.get("entryname"));
    }

    /** The advert ledger's rows recalculated by its engine: name, book, tax and adjustment. */
    private String advertSheet() {
        // Runs the year adjustment task for this ledger's node, then renders the stored rows,
        // ordered by itemno, as "name book tax adjustment" with integer amounts.
        Map<String, Object> params = f.params();
        params.put("nodeName", "AdvertScriptTZFormPlugin");
        AbstractTask.dispatch(YearAdjustCalcTask.class.getName(), params);
        return f.rows("tccit_advert_script_sum", "name,zzje,taxamount,nstzje").stream().map(r -> r.getString("name") + " "
                + r.getBigDecimal("zzje").intValue() + " " + r.getBigDecimal("taxamount").intValue() + " " + r.getBigDecimal("nstzje").intValue())
                .collect(Collectors.toList()).toString();
    }

    @Test
    void aLedgerEngineWritesTheRulesItsDetailEntityHoldsAndARerunReplacesThem() {
        DynamicObject tv = f.rule("电视", null, "7010501");
        DynamicObject paper = f.rule("报纸", null, "7010502");
        // Like the other rule without details, it writes no row.
        f.rule("其他", null, "7010503");
        f.detail("tccit_adverttz_script_det", tv, "zzje", "300");
        f.detail("tccit_adverttz_script_det", tv, "ssje", "200");
        // Paper has book 50 and no tax amount, so tax is 0 and the adjustment is 50.
        f.detail("tccit_adverttz_script_det", paper, "zzje", "50");

        assertEquals("[电视 300 200 100, 报纸 50 0 50, 合计 350 200 150]", advertSheet());
        // With paper's detail deleted, a rerun drops its row and the total falls to 300.
        DeleteServiceHelper.delete("tccit_adverttz_script_det", new QFilter[]{new QFilter("ruleid", "=", id(paper))});
        assertEquals("[电视 300 200 100, 合计 300 200 100]", advertSheet());
    }

    /** Whether opening the assets loss page replaced a stale row, with the draft and return in these statuses. */
    private static boolean recalculates(String draft, String declaration, boolean confirmSave) {
        // A fresh fixture clears the store, so each call starts from scratch.
        YearDraftFixture f = new YearDraftFixture();
        f.status(draft, declaration);
        staleLossRow(f);
        Map<String, Object> params = f.params();
        if (confirmSave) {
            params.put("isConfirmSave", "true");
        }
        FormView view = FormView.open("tccit_assets_loss_tz", params, null);
        // True when the stale "旧" row no longer shows.
        return !column(view, "name").contains("旧");
    }

    @Test
    void recalculationOnlyWhileTheDraftAndTheReturnAreOpen() {
        assertTrue(recalculates("A", "A", false));
        assertTrue(recalculates(null, null, false));
        // A draft in B, a return in C, or a confirm-save open each leave the stale row in place.
        assertEquals("[false, false, false]", "[" + recalculates("B", "A", false) + ", " + recalculates("A", "C", false)
                + ", " + recalculates("A", "A", true) + "]");
    }

    @Test
    void aSheetLeftOutOfThePolicyIsEmptied() {
        // Turning off asset1 and asset2 excludes these sheets even though rules and details exist.
        f.policy.set("asset1", false);
        f.policy.set("asset2", false);
        save(f.policy);
        staleLossRow(f);
        saved("tccit_zczjtx_summary", "orgid", id(f.org), "skssqq", d(START), "skssqz", d(END), "sheetname", "B105046", "itemno", 1);
        f.detail(LOSS_DETAIL, f.rule("报废", null, "7010301"), "assetsloss", "600");
        f.rule("房屋", YearDraftFixture.B105046_ITEM, "701020101");

        FormView loss = open("tccit_assets_loss_tz", null);
        open("tccit_zczjtx_tz", "B105046");

        assertTrue(f.rows("tccit_assets_loss_summary", "name").isEmpty());
        assertTrue(column(loss, "name").isEmpty());
        // Both the loss summary and the B105046 depreciation rows are emptied.
        assertTrue(f.rows("tccit_zczjtx_summary", "sheetname", new QFilter("sheetname", "=", "B105046")).isEmpty());
    }

    @Test
    void specialLossItemsOfSpecialCompaniesAlsoAdjustTheReserve() {
        DynamicObject special = f.rule("贷款损失", null, "70103080101");
        f.detail(LOSS_DETAIL, special, "assetsloss", "100");
        f.detail(LOSS_DETAIL, special, "assetsreserveverify", "40");
        // Without an industry on the tax card, the reserve of 40 is ignored and the adjustment is
        // 100.
        assertEquals("[100.00, 100.00]", column(open("tccit_assets_loss_tz", null), "nstzje").toString());

        DynamicObject code = saved("bd_industry", "number", "6621");
        saved("tctb_tax_main", "orgid", f.org, "billstatus", "C", "enable", "1", "codeandname", code);
        // With industry 6621 on an enabled, audited card, the adjustment becomes 100 + 40 = 140.
        assertEquals("[140.00, 140.00]", column(open("tccit_assets_loss_tz", null), "nstzje").toString());
    }
}
