/*
 * Drives the tccit_citrta_list list page through FormView and checks what its plug-in does. It
 * checks which orgs the org filter offers and which org becomes the page's default. It also checks
 * which bills the list rows hold, and which forms and linked ids each row operation opens. setUp
 * clears the shared store, creates taxpayer a and grants the view permission. Each test then adds
 * its own drafts, returns or card changes before opening the list. Opened forms are read back
 * through lastShown, and messages through getShown, in the order they were raised.
 */
package kd.taxc.tccit.formplugin.draft;

import static kd.taxc.tccit.TestData.d;
import static kd.taxc.tccit.TestData.id;
import static kd.taxc.tccit.TestData.idsOf;
import static kd.taxc.tccit.TestData.saved;
import static kd.taxc.tccit.formplugin.draft.CitrtaFixture.VIEW;
import static kd.taxc.tccit.formplugin.draft.CitrtaFixture.accountingOrg;
import static kd.taxc.tccit.formplugin.draft.CitrtaFixture.branchCell;
import static kd.taxc.tccit.formplugin.draft.CitrtaFixture.card;
import static kd.taxc.tccit.formplugin.draft.CitrtaFixture.draft;
import static kd.taxc.tccit.formplugin.draft.CitrtaFixture.grant;
import static kd.taxc.tccit.formplugin.draft.CitrtaFixture.income;
import static kd.taxc.tccit.formplugin.draft.CitrtaFixture.taxpayer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tccit.TestData;

class CitRtaListPluginTest {

    /**
     * Created anew in setUp for each test, and expected among the offered orgs wherever a test
     * checks them.
     */
    private DynamicObject a;

    @BeforeEach
    void setUp() {
        // Must run first so rows from earlier tests are gone and the current org is 0 before any
        // data is built.
        CitrtaFixture.reset();
        a = taxpayer("甲", "ajsb", "jmqy", "czzs");
        // The fixture stores the grant with org 0, so it covers all orgs.
        grant("tccit_citrta_list", VIEW);
    }

    private static ListView openList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("tccit_citrta_list");
        return (ListView) FormView.open(parameter);
    }

    private static ListShowParameter lastShown(FormView view) {
        // The most recently opened form; after an operation that opens nothing this is a stale
        // entry, which is why the last test compares counts instead.
        return (ListShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
    }

    private static List<Long> offered(ListView list) {
        // Runs the picker's filters against bos_org, so the result is the set of org ids the org
        // picker would list.
        return TestData.ids(QueryServiceHelper.query("bos_org", "id", list.clickFilterF7("org.id").toArray(new QFilter[0])));
    }

    private static DynamicObject accrualDraft(DynamicObject org, String start, String end, String billstatus) {
        return saved("tccit_sjjt_list", "org", org, "skssqq", d(start), "skssqz", d(end), "billstatus", billstatus,
                "type", "WP11", "templatetype", "draft_qysdsjb");
    }

    @Test
    void listOffersPermittedTaxpayersAndOpensTheAccrualDraftsAndProvisionBillsOfABill() {
        DynamicObject nonResident = taxpayer("乙", "ajsb", "fjmqy", "czzs");
        // The current org is one the list does not offer, and the page cache ends up holding a
        // instead, the only offered org here.
        RequestContext.get().setOrgId(id(nonResident));
        DynamicObject bill = draft(a, "2024-04-01", "2024-06-30", "CITRTA-1", "C");
        // Only this draft is both audited and inside the bill's April to June period; May is still
        // status A and July lies outside, so viewjtdraft links just this one.
        DynamicObject april = accrualDraft(a, "2024-04-01", "2024-04-30", "C");
        accrualDraft(a, "2024-05-01", "2024-05-31", "A");
        accrualDraft(a, "2024-07-01", "2024-07-31", "C");
        accountingOrg(a);

        ListView list = openList();
        assertEquals(String.valueOf(id(a)), list.getPageCache().get("orgid"));
        assertEquals(idsOf(a), offered(list));
        assertEquals(idsOf(bill), TestData.ids(list.getListRows()));

        list.selectRows(id(bill));
        list.invokeOperation("viewjtdraft");
        ListShowParameter drafts = lastShown(list);
        assertEquals("tccit_sjjt_list", drafts.getBillFormId());
        assertEquals(idsOf(april), drafts.getLinkQueryPkIds());
        assertEquals("sjjt", drafts.getCustomParams().get("draftpurpose"));

        // newjtd marks the stored draft with generatebusinessdoc true, and deletejtd leaves no
        // provision bill; both success messages are kept in call order.
        list.invokeOperation("newjtd");
        assertTrue(QueryServiceHelper.queryOne("tccit_citrta_query", "generatebusinessdoc", null).getBoolean("generatebusinessdoc"));
        list.invokeOperation("deletejtd");
        assertFalse(QueryServiceHelper.exists("itp_proviston_taxes", new QFilter[0]));
        assertEquals(Arrays.asList("newjtd成功。", "deletejtd成功。"), list.getShown("success"));

        // checkjtd opens the provision bill list and passes the bill number and the org id as
        // custom parameters.
        list.invokeOperation("checkjtd");
        ListShowParameter provisions = lastShown(list);
        assertEquals("itp_proviston_taxes", provisions.getBillFormId());
        assertEquals("CITRTA-1", provisions.getCustomParams().get("entitynumber"));
        assertEquals(String.valueOf(id(a)), provisions.getCustomParams().get("orgId"));
    }

    @Test
    void onlyResidentTaxpayersOnAuditLevyWithTheTaxEnabledAreOffered() {
        // Each org below differs from a in one point: levy type, a disabled tax row, a blank
        // resident type, or istaxpayer 0 on its tax org.
        taxpayer("定", "ajsb", "jmqy", "hdzs");
        DynamicObject disabled = taxpayer("己", "ajsb", "jmqy", "czzs");
        card(disabled, true, "enable", "0");
        // A null resident type with register type 352 keeps the org out, while the blank one with
        // 340 below is offered.
        DynamicObject blank352 = taxpayer("戊", "ajsb", null, "czzs");
        card(blank352, false, "registertype", saved("bd_registertype", "number", "352"));
        DynamicObject blank340 = taxpayer("庚", "ajsb", " ", "czzs");
        card(blank340, false, "registertype", saved("bd_registertype", "number", "340"));
        DynamicObject notTaxpayer = taxpayer("辛", "ajsb", "jmqy", "czzs");
        saved("bastax_taxorg", "id", id(notTaxpayer), "org", notTaxpayer, "istaxpayer", "0");
        // Because blank340 is offered, the page keeps it as the default org instead of falling
        // back to a.
        RequestContext.get().setOrgId(id(blank340));

        ListView list = openList();
        assertEquals(idsOf(a, blank340), offered(list));
        assertEquals(String.valueOf(id(blank340)), list.getPageCache().get("orgid"));
    }

    @Test
    void returnsAndPaymentsCoverTheBranchesOfTheBillAndAnEmptyLookupIsSaid() {
        DynamicObject branch = TestData.org("丙", true);
        DynamicObject bill = draft(a, "2024-04-01", "2024-06-30", "CITRTA-1", "C");
        // One cell holds the branch id and the other a text that is no org id; only the branch's
        // return joins the result.
        branchCell(bill, id(branch));
        branchCell(bill, "丙公司");
        DynamicObject own = income(a, "2024-04-01", "2024-06-30", "declared");
        DynamicObject ofBranch = income(branch, "2024-04-01", "2024-06-30", "declared");
        // Of these returns, the declaring one and the one from the first quarter fall outside the
        // expected result.
        income(branch, "2024-04-01", "2024-06-30", "declaring");
        income(a, "2024-01-01", "2024-03-31", "declared");
        // The payment is tied to the branch's return through sbbid, its id as a string.
        DynamicObject payment = saved("bdtaxr_pay_record", "sbbid", String.valueOf(id(ofBranch)));
        DynamicObject later = draft(a, "2024-07-01", "2024-09-30", "CITRTA-2", "A");

        ListView list = openList();
        list.selectRows(id(bill));
        list.invokeOperation("viewsbb");
        assertEquals(idsOf(own, ofBranch), lastShown(list).getLinkQueryPkIds());
        list.invokeOperation("viewsjjnd");
        assertEquals(idsOf(payment), lastShown(list).getLinkQueryPkIds());
        // Remembered so the failing operations below can be shown to open no form.
        int shown = list.getShownForms().size();

        // These four calls fail in order: no audited accrual draft for the bill, no declared
        // return for the later bill, no payment for it, and two rows selected at once. Each
        // failure yields exactly one of the listed errors.
        list.invokeOperation("viewjtdraft");
        list.selectRows(id(later));
        list.invokeOperation("viewsbb");
        list.invokeOperation("viewsjjnd");
        list.selectRows(id(bill), id(later));
        list.invokeOperation("viewsbb");
        assertEquals(Arrays.asList("查无符合条件的“已审核”计提底稿。", "查无符合条件的“申报成功”申报表。", "查无数据。", "请选择一条数据。"),
                list.getShown("error"));
        assertEquals(shown, list.getShownForms().size());
        assertEquals(Collections.emptyList(), list.getShown("success"));
    }
}
