/*
 * Drives the quarterly draft wizard the way the host does: it opens it for a tax org and a purpose
 * ("nssb" or "sjjt"), clicks its buttons, answers its confirms, then checks the page cache, the
 * shown messages and the rows written to the store. Each test starts from the state rebuilt in
 * setUp and creates only the orgs, rules, ledgers and plans it needs through the shared fixtures.
 * The private helpers read the first-quarter rows of org A, compare amounts ignoring scale, and
 * read calculation lines by their 1-based number. Several tests run one wizard through a chain of
 * steps, so later assertions depend on earlier clicks having saved or calculated.
 */
package kd.taxc.tccit.formplugin.seasonal;

import static kd.taxc.tccit.TestData.*;
import static kd.taxc.tccit.business.engine.refactoring.SeasonalFixture.ledger;
import static kd.taxc.tccit.business.engine.refactoring.SeasonalFixture.profitRule;
import static kd.taxc.tccit.formplugin.seasonal.SeasonalDraftFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/** The quarterly draft wizard, opened and driven as the host does. */
class TccitDeclarationPluginTest {

    /**
     * Org A is recreated for every test, so no test can see rows another test left behind.
     */
    private DynamicObject orgA;

    @BeforeEach
    void setUp() {
        // Must run before taxOrg, since org A has to be created in the freshly reset store.
        reset();
        orgA = taxOrg("甲公司", "czzs", "jmqy");
    }

    @Test
    void opensTheDraftOfAnOrgAndQuarterOnThePolicyPage() {
        FormView wizard = open(orgA, "nssb");

        // The wizard opens on page "1" (the policy page); the overlap test shows a refused open
        // stays on "0".
        assertEquals("1", wizard.getPageCache().get("focuspage"));
        assertEquals("tccit_seasonal_policy", page(wizard).getFormId());
        assertEquals(Boolean.TRUE, wizard.getVisible("next"));
        assertEquals(Boolean.TRUE, wizard.getVisible("recalc"));
        // "100" here is also the middle part of the bill number asserted in the next test,
        // CIT-SEASONAL-100-0001.
        assertEquals("100", wizard.getPageCache().get("declaretype"));
        assertTrue(wizard.getShown("error").isEmpty());
    }

    @Test
    void nextFromThePolicyPageSavesItCalculatesAndShowsTheCalculationPage() {
        saved("tccit_yj_profits_sum", "org", orgA, "type", "profit", "skssqq", d("2023-10-01"), "skssqz", d("2023-12-31"),
                "bqfse", new BigDecimal("250"), "bqlje", new BigDecimal("900"));
        FormView wizard = open(orgA, "nssb");
        click(wizard, "next");

        // The error list is passed as the failure message so a refused "next" shows its reason.
        assertTrue(wizard.getShown("error").isEmpty(), wizard.getShown("error").toString());
        DynamicObject policy = QueryServiceHelper.queryOne(SeasonalPolicyEdit.ENTITY, "levytype,declaretype,startdate",
                new QFilter[]{new QFilter("orgid", "=", orgA.getPkValue()), new QFilter("draftpurpose", "=", "nssb")});
        assertEquals("czzs", policy.getString("levytype"));
        assertEquals(d(Q1_START), policy.getDate("startdate"));
        DynamicObject draft = QueryServiceHelper.queryOne("tccit_nssb_list", "billno,status,billstatus,draftpurpose", null);
        // The first draft of an empty store is numbered with suffix 0001.
        assertEquals("CIT-SEASONAL-100-0001", draft.getString("billno"));
        assertEquals("2", draft.getString("status"));
        // The org list is cached as a JSON array of the org id as a string, e.g. ["123"].
        assertEquals("[\"" + orgA.getPkValue() + "\"]", wizard.getPageCache().get("orglist"));
        DynamicObjectCollection profits = q1("tccit_yj_profits_sum", "type,sqfse,sqlje");
        // The rows come back ordered by id, so income, jcost and profit must have been inserted in
        // that order; index 2 is the profit row checked below.
        assertEquals(Arrays.asList("income", "jcost", "profit"), Arrays.asList(profits.get(0).getString("type"),
                profits.get(1).getString("type"), profits.get(2).getString("type")));
        assertAmount("250", profits.get(2).getBigDecimal("sqfse"));
        assertAmount("0", profits.get(2).getBigDecimal("sqlje"));
        assertEquals("2", wizard.getPageCache().get("focuspage"));
        assertEquals("tccit_seasonal_calc", page(wizard).getFormId());
        // The cached draftPageId must be the page id of the calculation page now shown, so later
        // buttons act on that page.
        assertEquals(page(wizard).getPageId(), wizard.getPageCache().get("draftPageId"));
    }

    /** Rows of the entity for org A and the first quarter, with these fields. */
    private DynamicObjectCollection q1(String entity, String fields) {
        // Filters on the exact quarter bounds, so rows of another period such as 2023 Q4 are not
        // counted; ordered by id for stable indexing.
        return QueryServiceHelper.query(entity, fields, new QFilter[]{new QFilter("org", "=", orgA.getPkValue()),
                new QFilter("skssqq", "=", d(Q1_START)), new QFilter("skssqz", "=", d(Q1_END))}, "id");
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "250" matches 250.00; assertEquals on BigDecimal would not.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    /**
     * Builds a first-quarter row of org A and saves it; the varargs are name/value pairs, so an
     * odd count fails with ArrayIndexOutOfBoundsException and a non-String name with
     * ClassCastException.
     */
    private DynamicObject q1Row(String entity, Object... fieldValues) {
        DynamicObject row = obj(entity, "org", orgA, "skssqq", d(Q1_START), "skssqz", d(Q1_END));
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return save(row);
    }

    /**
     * Reads the single bill of the entity by id and loads it in full so its entry collections can
     * be edited and saved; with no row, queryOne returns null and the get throws
     * NullPointerException.
     */
    private static DynamicObject draft(String entity) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id", null);
        return BusinessDataServiceHelper.loadSingle(row.get("id"), entity);
    }

    @Test
    void recalcResetsTheDraftToANewPolicyPage() {
        FormView wizard = open(orgA, "nssb");
        click(wizard, "next");
        // Adjustment and calculation rows are added after "next" so the test can see that recalc
        // removes them.
        q1Row("tccit_adjust_record", "entrytype", "profits", "itemnumber", "011");
        q1Row("tccit_seasonal_calc_det", "itemno", "1", "sumamount", BigDecimal.TEN);

        click(wizard, "recalc");
        // Recalc asks once before deleting anything; the checks below hold only after answering
        // Yes.
        assertEquals(1, wizard.getShown("confirm").size());
        wizard.answerConfirm(MessageBoxResult.Yes);

        assertNull(QueryServiceHelper.queryOne(SeasonalPolicyEdit.ENTITY, "id", null));
        assertTrue(q1("tccit_adjust_record", "id").isEmpty());
        assertTrue(q1("tccit_seasonal_calc_det", "id").isEmpty());
        // Status falls back from "2" (set by "next") to "1", while the draft itself survives.
        assertEquals("1", draft("tccit_nssb_list").getString("status"));
        assertEquals("1", wizard.getPageCache().get("focuspage"));
        // A null primary key means the policy page now holds a new, unsaved policy rather than the
        // deleted one.
        assertNull(page(wizard).getModel().getDataEntity().getPkValue());
        assertEquals("重新计算", QueryServiceHelper.queryOne("bos_operatelog", "opname", null).getString("opname"));
    }

    @Test
    void refetchDeletesTheEnginesDataButThePolicyKeepsTheAdjustmentsAndRecalculates() {
        // The "sjjt" purpose needs an accounting org and an accrual plan before "next" can run.
        accountOrg(orgA, "核算组织");
        accrualPlan(orgA);
        FormView wizard = open(orgA, "sjjt");
        click(wizard, "next");
        Object policyId = QueryServiceHelper.queryOne(SeasonalPolicyEdit.ENTITY, "id", null).get("id");
        q1Row("tccit_adjust_detail_sjjt", "entrytype", "profits", "itemnumber", "011", "adjustamount", new BigDecimal("500"));
        q1Row("tccit_adjust_record_sjjt", "entrytype", "profits", "itemnumber", "011");
        q1Row("tccit_calc_det_sjjt", "itemno", "1", "sumamount", BigDecimal.TEN);
        q1Row("tccit_apitude_midd_sjjt", "apitudetype", "2");
        DynamicObject draft = draft("tccit_sjjt_list");
        // An entry line is added to the saved draft so the test can see that refetch clears it.
        draft.getDynamicObjectCollection("entryentity").addNew().set("bqybtse", BigDecimal.ONE);
        save(draft);

        click(wizard, "refetch");
        wizard.answerConfirm(MessageBoxResult.Yes);

        // Refetch keeps the same policy id, unlike recalc, which deletes the policy.
        assertEquals(policyId, QueryServiceHelper.queryOne(SeasonalPolicyEdit.ENTITY, "id", null).get("id"));
        assertEquals(1, q1("tccit_adjust_detail_sjjt", "id").size());
        assertEquals(1, q1("tccit_adjust_record_sjjt", "id").size());
        // The calculation details are rebuilt to the 22 lines of the calculation page instead of
        // the single row added above.
        assertEquals(22, q1("tccit_calc_det_sjjt", "id").size());
        assertTrue(q1("tccit_apitude_midd_sjjt", "id").isEmpty());
        assertTrue(draft("tccit_sjjt_list").getDynamicObjectCollection("entryentity").isEmpty());
        DynamicObject income = q1("tccit_yj_profits_sum_sjjt", "type,bqfse").stream()
                .filter(r -> "income".equals(r.getString("type"))).findFirst().get();
        // The 500 adjustment on item 011 ends up as the income row's current amount, so the kept
        // adjustments feed the recalculation.
        assertAmount("500", income.getBigDecimal("bqfse"));
        assertEquals("2", wizard.getPageCache().get("focuspage"));
        // The calculation page is reopened with isfetchData set to "true" as a custom parameter
        // string.
        assertEquals("true", page(wizard).getFormShowParameter().getCustomParams().get("isfetchData"));
    }

    @Test
    void theProvisionPurposeTakesTheDefaultAccountingOrgAndChecksThePlan() {
        DynamicObject accountOrg = accountOrg(orgA, "核算组织");
        FormView wizard = open(orgA, "sjjt");
        assertEquals(accountOrg.getPkValue(), ((DynamicObject) wizard.getModel().getValue("accountorg")).getPkValue());
        assertEquals(Boolean.TRUE, wizard.getEnable("accountorg"));
        ListShowParameter picker = wizard.clickF7("accountorg", 0);
        // The F7 picker's filters, run against bos_org, must select only the default accounting
        // org.
        assertEquals(Collections.singletonList(accountOrg.getPkValue()), ids(QueryServiceHelper.query("bos_org", "id",
                picker.getListFilterParameter().getQFilters().toArray(new QFilter[0]))));

        // Changing the start date with no accrual plan yet shows an error and hides "next".
        wizard.getModel().setValue("skssqq", d("2024-05-15"));
        assertEquals("当前组织无可用计提方案。", wizard.getShown("error").get(0));
        assertEquals(Boolean.FALSE, wizard.getVisible("next"));

        accrualPlan(orgA);
        wizard.getModel().setValue("skssqq", d("2024-05-20"));
        // A mid-month date is snapped to its quarter: 2024-05-20 gives 2024-04-01 to 2024-06-30.
        assertEquals(d("2024-04-01"), wizard.getModel().getValue("skssqq"));
        assertEquals(d("2024-06-30"), wizard.getModel().getValue("skssqz"));
        assertEquals(Boolean.TRUE, wizard.getVisible("next"));

        DynamicObject orgB = taxOrg("乙公司", "czzs", "jmqy");
        FormView noAccountOrg = open(orgB, "sjjt");
        // An org with no accounting org gets a disabled field, and "next" is then refused without
        // writing a draft.
        assertEquals(Boolean.FALSE, noAccountOrg.getEnable("accountorg"));
        click(noAccountOrg, "next");
        assertEquals("计提底稿核算组织不能为空。", noAccountOrg.getShown("error").get(0));
        assertNull(QueryServiceHelper.queryOne("tccit_sjjt_list", "id", new QFilter[]{new QFilter("org", "=", orgB.getPkValue())}));
    }

    @Test
    void generatesViewsAndDeletesTheProvisionBillOfAnAuditedDraft() {
        DynamicObject accountOrg = accountOrg(orgA, "核算组织");
        accrualPlan(orgA);
        saved("itp_proviston_item", "number", "JTSX-0001", "enable", Boolean.TRUE);
        FormView wizard = open(orgA, "sjjt");
        click(wizard, "next");
        DynamicObject draft = draft("tccit_sjjt_list");
        draft.getDynamicObjectCollection("entryentity").addNew().set("bqybtse", new BigDecimal("1234.56"));
        save(draft);
        // The bill can only be generated from an audited draft, so submit and audit run first.
        wizard.invokeOperation("submit");
        wizard.invokeOperation("audit");

        click(wizard, "newjtd");
        assertEquals("生成计提单成功。", wizard.getShown("success").get(0));
        DynamicObject bill = QueryServiceHelper.queryOne("itp_proviston_taxes", "taxorg,accountorg,total,entitynumber,billstatus,enddate", null);
        assertEquals(orgA.getPkValue(), bill.getLong("taxorg"));
        assertEquals(accountOrg.getPkValue(), bill.getLong("accountorg"));
        assertAmount("1234.56", bill.getBigDecimal("total"));
        // The provision bill links back to the draft by its bill number, and its end date is the
        // quarter end.
        assertEquals(draft.getString("billno"), bill.getString("entitynumber"));
        assertEquals(d(Q1_END), bill.getDate("enddate"));
        assertTrue(draft("tccit_sjjt_list").getBoolean("generatebusinessdoc"));

        wizard.invokeOperation("checkjtd");
        // The last shown form is the list opened by checkjtd, filtered by the draft's bill number.
        FormShowParameter list = wizard.getShownForms().get(wizard.getShownForms().size() - 1);
        assertEquals("itp_proviston_taxes", ((ListShowParameter) list).getBillFormId());
        assertEquals(draft.getString("billno"), list.getCustomParams().get("entitynumber"));

        wizard.invokeOperation("deletejtd");
        // Index 1 because the shown messages accumulate per view and index 0 holds the earlier
        // generate message.
        assertEquals("删除计提单成功", wizard.getShown("success").get(1));
        assertNull(QueryServiceHelper.queryOne("itp_proviston_taxes", "id", null));
        assertFalse(draft("tccit_sjjt_list").getBoolean("generatebusinessdoc"));
    }

    /** Income and profit rules of org A on account 6001 and its credit of the month. */
    private void ledgerOfAQuarter(String month, String credit) {
        // Rules are created only on the first call, so later calls add ledger months without
        // duplicating rules 011 and 013.
        if (QueryServiceHelper.queryOne("tccit_profits_rule", "id", null) == null) {
            profitRule(orgA, "011", "6001", "credit");
            profitRule(orgA, "013", "6001", "credit");
        }
        ledger(orgA, month, "6001", credit);
    }

    /** The amounts of the lines the page shows, by line number. */
    private static List<String> lines(FormView calcPage, int... lines) {
        // Line n is row n-1; each line's itemno is checked first, so a reordered page fails here
        // rather than yielding wrong amounts.
        DynamicObjectCollection rows = calcPage.getModel().getEntryEntity("entryentity");
        String[] amounts = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            assertEquals(String.valueOf(lines[i]), rows.get(lines[i] - 1).getString("itemno"));
            // stripTrailingZeros alone would give 2.5E+5 for 250000.00; toPlainString brings it
            // back to "250000".
            amounts[i] = rows.get(lines[i] - 1).getBigDecimal("sumamount").stripTrailingZeros().toPlainString();
        }
        return Arrays.asList(amounts);
    }

    @Test
    void theCalculationPageShowsTheLinesOfTheLedgerAndTheSecondQuarterTakesLine13FromTheFirst() {
        ledgerOfAQuarter("2024-02-01", "1000000");
        FormView wizard = open(orgA, "nssb");
        click(wizard, "next");

        FormView calcPage = page(wizard);
        assertEquals(22, calcPage.getModel().getEntryEntity("entryentity").size());
        assertEquals("实际利润额", calcPage.getModel().getEntryEntity("entryentity").get(9).getString("name"));
        // lines 1, 3, 10, 11, 12, 13, 15, 22: income, profit, actual profit, 25%, small low-profit 20%, paid, payable
        assertEquals(Arrays.asList("1000000", "1000000", "1000000", "250000", "200000", "0", "50000", "50000"),
                lines(calcPage, 1, 3, 10, 11, 12, 13, 15, 22));
        assertEquals(Boolean.TRUE, calcPage.getModel().getValue("matchsmall"));
        assertEquals("1", calcPage.getModel().getValue("businesstype"));
        assertEquals(22, q1("tccit_seasonal_calc_det", "id").size());

        // the policy's logic ("bnlje") takes the rules' amount of the second quarter as the year's
        ledgerOfAQuarter("2024-05-01", "1500000");
        // Opened with explicit bounds for the second quarter, after a May ledger of 1,500,000.
        FormView q2 = open(orgA, "nssb", "2024-04-01", "2024-06-30");
        click(q2, "next");
        assertEquals(Arrays.asList("1500000", "375000", "300000", "50000", "25000"), lines(page(q2), 10, 11, 12, 13, 15));

        accountOrg(orgA, "核算组织");
        accrualPlan(orgA);
        FormView accrual = open(orgA, "sjjt");
        click(accrual, "next");
        assertEquals(Collections.singletonList("50000"), lines(page(accrual), 22));
        assertEquals(22, q1("tccit_calc_det_sjjt", "id").size());
    }

    @Test
    void aHeadOfficeSplitsLine15NoSmallReductionAboveThreeMillionLine13StartsEachYearAndASubmittedDraftKeepsItsLines() {
        DynamicObject branch = taxOrg("分支机构", "czzs", "jmqy");
        group(orgA, orgA, "2", "210", branch, "3", "311");
        saved("tccit_branch_share_bill", "org", orgA, "hbfnszt", "0", "usable", "1", "period", d("2024-01-01"), "sharerate", "0.2");
        q1Row("tccit_recoup_deficit_sum", "item", "item10", "amount", new BigDecimal("4000000"));
        saved("tccit_seasonal_calc_det", "org", id(orgA), "skssqq", d("2023-10-01"), "skssqz", d("2023-12-31"), "itemno", "15",
                "sumamount", new BigDecimal("70000"));
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", String.valueOf(orgA.getPkValue()));
        params.put("skssqq", Q1_START);
        params.put("skssqz", Q1_END);

        // Opens the calculation page directly with string parameters instead of through the
        // wizard.
        FormView calcPage = FormView.open("tccit_seasonal_calc", params, null);
        assertEquals(Boolean.FALSE, calcPage.getModel().getValue("matchsmall"));
        assertEquals("2", calcPage.getModel().getValue("businesstype"));
        // lines 11 to 22: 25%, no reduction, nothing paid this year, payable; the head office's 25%, 25%, 50% x 0.2,
        // the branches' 50% less line 19; the head office's line 16 is the actual payable
        assertEquals(Arrays.asList("1000000", "0", "0", "0", "1000000", "600000", "250000", "250000", "100000", "400000", "0", "600000"),
                lines(calcPage, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22));

        // A draft with billstatus B for the same quarter makes the page keep its saved lines.
        saved("tccit_nssb_list", "org", orgA, "skssqq", d(Q1_START), "skssqz", d(Q1_END), "templatetype", "draft_qysdsjb",
                "billstatus", "B");
        q1Row("tccit_recoup_deficit_sum", "item", "item10", "amount", new BigDecimal("1000000"));
        assertEquals(Collections.singletonList("600000"), lines(FormView.open("tccit_seasonal_calc", params, null), 22));
    }

    @Test
    void exportsTheDraftWorkbookFromTheCalculationPage() throws Exception {
        saved("bdtaxr_template", "id", 1752074145069661184L, "templatetype", "qysds_draft_calc", "content_tag",
                "{\"sheet1\":[[\"${draftnumber}\",\"${org}\",\"${skssqq}\",\"${skssqz}\"],"
                        + "[\"${businesstype}\",\"${matchsmall}\",\"${peopleavg}\",\"${assetsavg}\"],"
                        + "[\"${tccit_seasonal_calc_det_1_itemno}\",\"${tccit_seasonal_calc_det_1_name}\",\"${tccit_seasonal_calc_det_1_sumamount}\"]],"
                        + "\"sheet2\":[[\"${tccit_seasonal_split_sjjt_1_seq}\",\"${tccit_seasonal_split_sjjt_1_branchorgid}\"]]}");
        // Three decimals are used to check that the export rounds to two, 1,234,567.891 →
        // "1,234,567.89".
        ledgerOfAQuarter("2024-02-01", "1234567.891");
        FormView wizard = open(orgA, "nssb");
        click(wizard, "next");

        click(wizard, "exportsheet");

        String url = wizard.getShown("url").get(0);
        assertTrue(url.endsWith("CIT-SEASONAL-100-0001_甲公司_2024-01-01～2024-03-31_纳税总览表.xlsx"), url);
        // The shown URL is a file URI, so the workbook is read straight from disk and closed by
        // try-with-resources.
        try (Workbook workbook = WorkbookFactory.create(new File(new URI(url)))) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("税额计算总览表", sheet.getSheetName());
            assertEquals("CIT-SEASONAL-100-0001", sheet.getRow(0).getCell(0).getStringCellValue());
            // With no people or asset averages, the cells show "0.00".
            assertEquals(Arrays.asList("一般企业", "是", "0.00", "0.00"), cells(sheet, 1, 4));
            assertEquals(Arrays.asList("1", "营业收入", "1,234,567.89"), cells(sheet, 2, 3));
            assertEquals(Arrays.asList("2", "营业成本", "0.00"), cells(sheet, 3, 3));
            assertEquals("税额分摊总览表", workbook.getSheetName(1));
            // With no branches the split sheet is hidden and has no row 0.
            assertTrue(workbook.isSheetHidden(1));
            assertNull(workbook.getSheetAt(1).getRow(0));
        }
    }

    private static List<String> cells(Sheet sheet, int row, int count) {
        String[] values = new String[count];
        for (int c = 0; c < count; c++) {
            // Reads each cell as a string, so numeric cells would throw here; the export writes
            // formatted text.
            values[c] = sheet.getRow(row).getCell(c).getStringCellValue();
        }
        return Arrays.asList(values);
    }

    @Test
    void branchesNonResidentsAndOverlappingDraftsAreRefusedAndTheSamePeriodReopens() {
        DynamicObject branch = taxOrg("分支机构", "czzs", "jmqy");
        group(orgA, orgA, "2", "210", branch, "3", "311");
        FormView ofBranch = open(branch, "nssb");
        assertEquals("当前组织为分支机构，无需编制底稿。", ofBranch.getShown("error").get(0));
        // A branch gets an error on open and "next" is hidden.
        assertEquals(Boolean.FALSE, ofBranch.getVisible("next"));

        FormView ofNonResident = open(taxOrg("非居民企业", "czzs", "fjmqy"), "nssb");
        assertEquals("非居民企业暂不支持编制底稿", ofNonResident.getShown("error").get(0));
        assertEquals(Boolean.FALSE, ofNonResident.getVisible("next"));

        DynamicObject other = taxOrg("丙公司", "czzs", "jmqy");
        saved("tccit_nssb_list", "org", other, "billno", "CIT-M-1", "templatetype", "draft_qysdsjb",
                "skssqq", d("2024-02-01"), "skssqz", d("2024-02-29"), "billstatus", "A", "status", "2");
        FormView overlapping = open(other, "nssb");
        // The other org's February "nssb" draft overlaps Q1, so opening is refused and focuspage
        // stays "0".
        assertEquals("所属期与已有底稿CIT-M-1（2024-02-01～2024-02-29）存在交叉，不能编制底稿。", overlapping.getShown("error").get(0));
        assertEquals(Boolean.FALSE, overlapping.getVisible("next"));
        assertEquals("0", overlapping.getPageCache().get("focuspage"));
        // The same org opens "sjjt" without error, so this overlap check does not cover that
        // purpose.
        assertTrue(open(other, "sjjt").getShown("error").isEmpty());

        FormView first = open(orgA, "nssb");
        click(first, "next");
        FormView again = open(orgA, "nssb");
        // Reopening the period that already has a draft is allowed and shows its number.
        assertTrue(again.getShown("error").isEmpty());
        assertEquals("CIT-SEASONAL-210-0001", again.getModel().getValue("draftnumber"));
    }

    @Test
    void nextIsRefusedForIndividualBusinessesANonTaxpayerSummaryOrgDisabledBranchesAndAnOutdatedShareLedger() {
        DynamicObject branch = taxOrg("分支机构", "czzs", "jmqy");
        group(orgA, orgA, "2", "210", branch, "3", "311");
        DynamicObject card = card(orgA);
        // Each refusal below is cleared before the next is set up, so every "next" fails for one
        // reason only.
        card.set("registertype", saved("bd_registertype", "number", "410", "longnumber", "400.410"));
        save(card);
        FormView wizard = open(orgA, "nssb");
        click(wizard, "next");
        assertTrue(wizard.getShown("error").get(0).startsWith("企业所得税功能未向个体经营企业开放"));

        card.set("registertype", saved("bd_registertype", "number", "110", "longnumber", "100.110"));
        save(card);
        DynamicObject summaryTaxOrg = BusinessDataServiceHelper.loadSingle(orgA.getPkValue(), "bastax_taxorg");
        summaryTaxOrg.set("istaxpayer", "0");
        save(summaryTaxOrg);
        wizard = open(orgA, "nssb");
        click(wizard, "next");
        assertEquals("汇总组织为非纳税主体，保存失败, 请修改汇总方案。", wizard.getShown("error").get(0));

        summaryTaxOrg.set("istaxpayer", "1");
        save(summaryTaxOrg);
        DynamicObject branchTaxOrg = BusinessDataServiceHelper.loadSingle(branch.getPkValue(), "bastax_taxorg");
        branchTaxOrg.set("status", "0");
        save(branchTaxOrg);
        wizard = open(orgA, "nssb");
        click(wizard, "next");
        assertEquals("存在【分支机构】组织为禁用的税务组织，保存失败，请先修改汇总方案后同步更新分支机构分摊台账",
                wizard.getShown("error").get(0));
        // This refusal leaves the wizard on the policy page.
        assertEquals("1", wizard.getPageCache().get("focuspage"));

        branchTaxOrg.set("status", "1");
        save(branchTaxOrg);
        // Changing the registration time is enough for the share ledger to be reported as out of
        // date.
        card.set("registertime", d("2020-01-01"));
        save(card);
        wizard = open(orgA, "nssb");
        click(wizard, "next");
        assertEquals("汇总方案有变更，请先更新分支机构税款分摊台账。", wizard.getShown("error").get(0));
        // None of the refused "next" clicks wrote a draft.
        assertNull(QueryServiceHelper.queryOne("tccit_nssb_list", "id", null));
    }

    @Test
    void aProvisionBillIsMadeOnlyOnceForAnAuditedDraftWithAnEnabledItemAndDeletedOnlyWhileSaved() {
        accountOrg(orgA, "核算组织");
        accrualPlan(orgA);
        DynamicObject item = saved("itp_proviston_item", "number", "JTSX-0001", "enable", Boolean.FALSE);
        FormView wizard = open(orgA, "sjjt");
        click(wizard, "next");
        click(wizard, "newjtd");
        // The first refusal comes before submit and audit; tips accumulate, so the item refusal
        // below is index 1.
        assertEquals("仅允许已审核的底稿生成计提单。", wizard.getShown("tip").get(0));
        wizard.invokeOperation("submit");
        wizard.invokeOperation("audit");
        click(wizard, "newjtd");
        assertEquals("计提事项未启用。", wizard.getShown("tip").get(1));

        item.set("enable", Boolean.TRUE);
        save(item);
        // A fresh view is opened after enabling the item, so its tip list restarts at index 0.
        FormView reopened = open(orgA, "sjjt");
        click(reopened, "newjtd");
        assertEquals("生成计提单成功。", reopened.getShown("success").get(0));
        click(reopened, "newjtd");
        assertEquals("该底稿已生成计提单。", reopened.getShown("tip").get(0));
        // The second "newjtd" is refused and leaves one bill.
        assertEquals(1, QueryServiceHelper.query("itp_proviston_taxes", "id", null).size());

        DynamicObject bill = BusinessDataServiceHelper.loadSingle("itp_proviston_taxes", "id", new QFilter[0]);
        // Status C stands for a state the test expects deletion to refuse, so the bill must remain
        // afterwards.
        bill.set("billstatus", "C");
        save(bill);
        reopened.invokeOperation("deletejtd");
        assertEquals("只有暂存的全部计提单可以删除", reopened.getShown("error").get(0));
        assertNotNull(QueryServiceHelper.queryOne("itp_proviston_taxes", "id", null));
    }
}
