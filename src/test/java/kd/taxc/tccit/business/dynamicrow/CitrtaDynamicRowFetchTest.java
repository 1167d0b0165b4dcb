/*
 * Checks the dynamic-row fetch plug-ins of the comparison sheets, each listing items with an
 * accrued draft amount ("jtje") beside a declared amount ("sbje") for one org and quarter. setUp
 * gives the org a quarter's accrual list bill and a declared income return. Tests then save draft
 * rows through quarterRow and declared rows tied to that return through declaredRow. rows()
 * queries a plug-in as the return engine does and turns each result into sorted text, so rows
 * built by row() or by hand compare as strings.
 */
package kd.taxc.tccit.business.dynamicrow;

import static kd.taxc.tccit.TestData.d;
import static kd.taxc.tccit.TestData.id;
import static kd.taxc.tccit.TestData.save;
import static kd.taxc.tccit.TestData.saved;
import static kd.taxc.tccit.formplugin.draft.CitrtaFixture.group;
import static kd.taxc.tccit.formplugin.draft.CitrtaFixture.income;
import static kd.taxc.tccit.formplugin.draft.CitrtaFixture.taxpayer;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tccit.business.declare.initparam.CitrtaInitParams;
import kd.taxc.tccit.TestData;
import kd.taxc.tccit.formplugin.draft.CitrtaFixture;

class CitrtaDynamicRowFetchTest {

    /**
     * Every draft row, declared return and query in this class uses this second quarter of 2024.
     */
    private static final String Q2S = "2024-04-01";
    private static final String Q2E = "2024-06-30";
    private DynamicObject org;
    private DynamicObject declared;

    @BeforeEach
    void setUp() {
        CitrtaFixture.reset();
        org = taxpayer("甲", "ajsb", "jmqy", "czzs");
        // Saves a "tccit_sjjt_list" bill of the org for the quarter with status "C", type "WP11"
        // and template "draft_qysdsjb"; every test runs with it in place.
        saved("tccit_sjjt_list", "org", org, "skssqq", d(Q2S), "skssqz", d(Q2E), "billstatus", "C", "type", "WP11", "templatetype", "draft_qysdsjb");
        // Declared rows point at this return by its id through "sbbid".
        declared = income(org, Q2S, Q2E, "declared");
    }

    /** The rows of the plug-in asked as the return's engine asks: org, period and the comparison's init params. */
    private List<String> rows(AbstractDynamicListBasePlugin plugin, DynamicObject of) {
        // The request feeds CitrtaInitParams.buildBizParam, whose map goes into the extended
        // params beside org and dates.
        DeclareRequestModel request = new DeclareRequestModel();
        request.setOrgId(id(of));
        request.setSkssqq(Q2S);
        request.setSkssqz(Q2E);
        BussinessParamsVo params = new BussinessParamsVo();
        params.setOrgId(String.valueOf(id(of)));
        params.setStartDate(d(Q2S));
        params.setEndDate(d(Q2E));
        params.getExtendParams().putAll(new CitrtaInitParams().buildBizParam(request));
        List<String> rows = new ArrayList<>();
        for (Map<String, Object> row : plugin.query(params)) {
            Map<String, String> cells = new TreeMap<>();
            // Keeps the part of each key after '#', or the whole key when there is none, since
            // indexOf gives -1. Amounts lose trailing zeros, so 12.50 shows as "12.5" and 1E+2 as
            // "100", and the TreeMap orders cells by name.
            row.forEach((key, value) -> cells.put(key.substring(key.indexOf('#') + 1), value instanceof BigDecimal
                    ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value)));
            rows.add(cells.toString());
        }
        // Sorting removes the plug-in's row order; rowsOf sorts the expected rows the same way.
        Collections.sort(rows);
        return rows;
    }

    /** A draft row of the org for the quarter. */
    private void quarterRow(String entity, Object... fields) {
        DynamicObject row = TestData.obj(entity, fields);
        row.set("skssqq", d(Q2S));
        row.set("skssqz", d(Q2E));
        // A row that names its own "orgid" keeps it; any other row gets "org" set to the test org.
        if (row.get("orgid") == null) {
            row.set("org", id(org));
        }
        save(row);
    }

    private static BigDecimal n(String amount) {
        return new BigDecimal(amount);
    }

    private static DynamicObject item(long parent) {
        return saved("tpo_discount_tree", "parent", parent);
    }

    /**
     * Several draft entities reach their item through a rule whose "itemchoicename" is that item.
     */
    private static DynamicObject rule(DynamicObject item) {
        return saved("tccit_rule", "itemchoicename", item);
    }

    private void declaredRow(String entity, DynamicObject item, String amount) {
        saved(entity, "sbbid", id(declared), "item", id(item), "itemamount", n(amount));
    }

    /**
     * Builds expected text in the key order rows() produces: item id, then accrued, then declared.
     */
    private static String row(DynamicObject item, String accrued, String declared) {
        return "{jmssrjjsrjjkc=" + id(item) + ", nszlb_jtje=" + accrued + ", nszlb_sbje=" + declared + "}";
    }

    private static List<String> rowsOf(String... rows) {
        List<String> list = new ArrayList<>();
        Collections.addAll(list, rows);
        Collections.sort(list);
        return list;
    }

    @Test
    void nonTaxableIncomeRowsSetTheAccruedDraftAmountsBesideTheDeclaredOnes() {
        DynamicObject interest = item(1251280687999259649L);
        DynamicObject dividend = item(1251280687999259649L);
        // This item has a different parent, and its declared 70 stays out of the rows of the
        // non-taxable income sheet.
        DynamicObject elsewhere = item(1L);
        declaredRow("tccit_qysds_ext_dyn", interest, "100");
        declaredRow("tccit_qysds_ext_dyn", elsewhere, "70");
        // Interest accrues 40 + 15 = 55 against its declared 100; dividend accrues 25 + 0 = 25
        // and, having no declared row, shows 0.
        for (Object[] draft : new Object[][]{{interest, "40"}, {interest, "15"}, {dividend, "25"}, {dividend, "0"}}) {
            quarterRow("tccit_nontax_sum_sjjt", "rule", rule((DynamicObject) draft[0]),
                    "nontaxtotal", n((String) draft[1]));
        }
        assertEquals(rowsOf(row(interest, "55", "100"), row(dividend, "25", "0")), rows(new MssrDynamicRowListFetchPlugin(), org));
    }

    @Test
    void eachItemSheetReadsItsOwnDraftAndDeclaredEntities() {
        DynamicObject reduced = item(1251289178654675968L);
        declaredRow("tccit_qysds_ext_dyn", reduced, "30");
        quarterRow("tccit_treduced_sum_sjjt", "taxorg", id(org), "rule", rule(reduced), "treducedtotal", n("12.5"));
        assertEquals(rowsOf(row(reduced, "12.5", "30")), rows(new JjsrDynamicRowListFetchPlugin(), org));

        DynamicObject deduction = item(1315279067611882496L);
        // Only the type "5" row counts toward the deduction sheet, giving 8, not 8 + 9; with no
        // declared row the declared amount is 0.
        quarterRow("tccit_nontax_sum_m_sjjt", "type", "5", "item", deduction, "nontaxtotal", n("8"));
        quarterRow("tccit_nontax_sum_m_sjjt", "type", "2", "item", deduction, "nontaxtotal", n("9"));
        assertEquals(rowsOf(row(deduction, "8", "0")), rows(new JjkcDynamicRowListFetchPlugin(), org));

        DynamicObject relief = item(99L);
        declaredRow("tccit_qysds_ext_dyn3", relief, "6");
        quarterRow("tccit_jmsd_midd_apit_sjjt", "orgid", id(org), "item", relief, "sumamount", n("4"));
        // This row has only the "org" that quarterRow sets and no "orgid", and it is left out: the
        // relief sheet shows 4, not 9.
        quarterRow("tccit_jmsd_midd_apit_sjjt", "item", relief, "sumamount", n("5"));
        assertEquals(rowsOf(row(relief, "4", "6")), rows(new JmsdeDynamicRowListFetchPlugin(), org));
    }

    @Test
    void aDraftRowWithoutItemIsLeftOut() {
        DynamicObject deduction = item(1315279067611882496L);
        quarterRow("tccit_nontax_sum_m_sjjt", "type", "5", "item", deduction, "nontaxtotal", n("8"));
        // Same type and quarter but no item: the sheet still shows just 8.
        quarterRow("tccit_nontax_sum_m_sjjt", "type", "5", "nontaxtotal", n("4"));
        assertEquals(rowsOf(row(deduction, "8", "0")), rows(new JjkcDynamicRowListFetchPlugin(), org));
    }

    @Test
    void taxReliefRowsAddTheIncreasedDeductionAndTheNontaxReliefOfOneItem() {
        DynamicObject tech = item(1251290476204538880L);
        DynamicObject small = item(1251290476204538880L);
        declaredRow("tccit_qysds_ext_dyn2", tech, "50");
        quarterRow("tccit_incred_sum_sjjt", "rule", rule(tech), "incredtotal", n("20"));
        // These rows name the item itself in "ruleid"; tech adds 20 + 7 = 27, while small has only
        // 3 and no declared row.
        quarterRow("tccit_nontax_sum_m_sjjt", "type", "4", "ruleid", id(tech), "nontaxtotal", n("7"));
        quarterRow("tccit_nontax_sum_m_sjjt", "type", "4", "ruleid", id(small), "nontaxtotal", n("3"));
        assertEquals(rowsOf(row(tech, "27", "50"), row(small, "3", "0")), rows(new SdjmDynamicRowListFetchPlugin(), org));
    }

    @Test
    void branchRowsGiveEachBranchOfAHeadOfficeItsAllocatedAndDeclaredTaxAndNoneOutsideAGroup() {
        DynamicObject east = taxpayer("华东", "ajsb", "jmqy", "czzs");
        DynamicObject west = taxpayer("华西", "ajsb", "jmqy", "czzs");
        group(org, east, west);
        // The declared branch lines name branches by these codes; west gets no code and is listed
        // only from its split rows.
        unifiedCode(org, "HEAD");
        unifiedCode(east, "EAST");
        saved("tccit_qysds_fzjgxx_dyn", "sbbid", id(declared), "fzjgnsrsbh", "EAST");
        // A declared line carrying the head office's own code yields no row; only east and west
        // appear.
        saved("tccit_qysds_fzjgxx_dyn", "sbbid", id(declared), "fzjgnsrsbh", "HEAD");
        DynamicObject eastReturn = income(east, Q2S, Q2E, "declared");
        eastReturn.set("bqybtse", n("12"));
        save(eastReturn);
        // West's two split shares add to an accrued 30 + 20 = 50; east's declared 12 comes from
        // its own return's "bqybtse".
        for (String share : new String[]{"30", "20"}) {
            quarterRow("tccit_seasonal_split_sjjt", "branchorgid", id(west),
                    "unifiedsocialcode", "WEST", "sjybtsdse", n(share));
        }
        List<String> expected = rowsOf("{fzjgmc=" + id(east) + ", fzjgseftmx_jtse=0, fzjgseftmx_sbse=12}",
                "{fzjgmc=" + id(west) + ", fzjgseftmx_jtse=50, fzjgseftmx_sbse=0}");
        assertEquals(expected, rows(new FzjgseftbdDynamicRowListFetchPlugin(), org));
        // Once the latest org group is removed, the head office has no branches and the sheet
        // comes back empty.
        DeleteServiceHelper.delete("tctb_org_group_latest", new QFilter[0]);
        assertEquals(Collections.emptyList(), rows(new FzjgseftbdDynamicRowListFetchPlugin(), org));
    }

    /**
     * Adds a unified social code entry to the org's "bastax_taxorg" record and saves it.
     */
    private static void unifiedCode(DynamicObject org, String code) {
        DynamicObject taxOrg = BusinessDataServiceHelper.loadSingle(id(org), "bastax_taxorg");
        taxOrg.getDynamicObjectCollection("entryentity").addNew().set("entry_unifiedsocialcode", code);
        save(taxOrg);
    }
}
