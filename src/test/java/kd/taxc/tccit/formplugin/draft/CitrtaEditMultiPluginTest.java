/*
 * Drives the tccit_citrta_query draft page, opened with a date that sets the proposed tax period.
 * It checks the period and number proposed, and that reopening in the same period loads the stored
 * draft. It follows a draft through save, audit, newjtd, deletejtd and unaudit. It checks that
 * unaudit waits until no provision bill is recorded. It also checks the refusals for a wrong
 * month, a branch org, a card the page does not support and a missing add grant. setUp gives every
 * test one org with monthly deadline aysb, a season accrual plan, both grants and a default
 * accounting org.
 */
package kd.taxc.tccit.formplugin.draft;

import static kd.taxc.tccit.TestData.d;
import static kd.taxc.tccit.TestData.id;
import static kd.taxc.tccit.TestData.save;
import static kd.taxc.tccit.TestData.t;
import static kd.taxc.tccit.formplugin.draft.CitrtaFixture.ADD;
import static kd.taxc.tccit.formplugin.draft.CitrtaFixture.VIEW;
import static kd.taxc.tccit.formplugin.draft.CitrtaFixture.accountingOrg;
import static kd.taxc.tccit.formplugin.draft.CitrtaFixture.card;
import static kd.taxc.tccit.formplugin.draft.CitrtaFixture.draft;
import static kd.taxc.tccit.formplugin.draft.CitrtaFixture.grant;
import static kd.taxc.tccit.formplugin.draft.CitrtaFixture.group;
import static kd.taxc.tccit.formplugin.draft.CitrtaFixture.taxpayer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.tccit.TestData;

class CitrtaEditMultiPluginTest {

    /**
     * Both the entity the page edits and the one queried to see what a save stored.
     */
    private static final String PAGE = "tccit_citrta_query";
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        CitrtaFixture.reset();
        // With deadline aysb and the season plan set next, only quarter-end months can be
        // compared, as the second test shows.
        org = taxpayer("甲", "aysb", "jmqy", "czzs");
        TestData.accrualPlan(org, "season");
        // The page works in the current org, so later card changes to org act on this page.
        RequestContext.get().setOrgId(id(org));
        grant(PAGE, VIEW);
        grant(PAGE, ADD);
        accountingOrg(org);
    }

    private static FormView open(String date) {
        Map<String, Object> params = new HashMap<>();
        params.put("date", d(date));
        return FormView.open(PAGE, params, null);
    }

    private static String period(FormView page) {
        IDataModel model = page.getModel();
        // Joins start and end as start~end, so a period is checked in one comparison.
        return t((Date) model.getValue("skssqq")) + "~" + t((Date) model.getValue("skssqz"));
    }

    private static DynamicObject stored(Object billno) {
        // Looks the draft up by its bill number, since the number is what the page proposes and
        // shows.
        return QueryServiceHelper.queryOne(PAGE, "id,billstatus,org,skssqq,skssqz", new QFilter[]{new QFilter("billno", "=", billno)});
    }

    @Test
    void draftPageProposesThePeriodNumbersSavesAuditsAndMakesProvisionBills() {
        FormView page = open("2024-06-15");
        // June is a quarter-end month, so a monthly filer gets June alone as the period.
        assertEquals("2024-06-01~2024-06-30", period(page));
        String billno = (String) page.getModel().getValue("billno");
        assertTrue(billno.startsWith("TCCIT_CITRTA_QUERY-"), billno);
        // newjtd stays hidden until the draft is audited.
        assertEquals(Boolean.FALSE, page.getVisible("newjtd"));

        page.invokeOperation("save");
        DynamicObject saved = stored(billno);
        assertEquals("A", saved.getString("billstatus"));
        assertEquals(id(org), saved.getLong("org"));
        assertEquals("2024-06-30", t(saved.getDate("skssqz")));
        assertEquals(saved.getString("id"), String.valueOf(page.getModel().getValue("id")));

        // A later date in the same period loads the saved draft and its number instead of
        // proposing a new one.
        FormView again = open("2024-06-20");
        assertEquals(billno, again.getModel().getValue("billno"));
        again.invokeOperation("audit");
        assertEquals("C", stored(billno).getString("billstatus"));
        assertEquals(Boolean.TRUE, again.getVisible("newjtd"));
        // Creates one provision bill carrying the draft's bill number and writes an operation log
        // entry. The entry's description is the number prefix, the bill number and the success
        // text joined together.
        again.invokeOperation("newjtd");
        List<DynamicObject> bills = QueryServiceHelper.query("itp_proviston_taxes", "entitynumber", new QFilter[0]);
        assertEquals(1, bills.size());
        assertEquals(billno, bills.get(0).getString("entitynumber"));
        assertTrue(QueryServiceHelper.exists(OperatorDialogUtils.OPERATE_LOG, new QFilter[]{new QFilter("opdescription", "=", "编码: " + billno + "newjtd成功。")}));
        FormView reopened = open("2024-06-20");
        // Refused while the provision bill exists; only after deletejtd does the same call return
        // the draft to status A.
        reopened.invokeOperation("unaudit");
        assertEquals(Collections.singletonList("只有未生成计提单的数据允许反审核。"), reopened.getShown("error"));
        reopened.invokeOperation("deletejtd");
        assertFalse(QueryServiceHelper.exists("itp_proviston_taxes", new QFilter[0]));
        reopened.invokeOperation("unaudit");
        assertEquals("A", stored(billno).getString("billstatus"));
        // Each page keeps its own messages, so the success text shows only on the page that ran
        // the operation.
        assertEquals(Arrays.asList("newjtd成功。"), again.getShown("success"));
        assertEquals(Arrays.asList("deletejtd成功。"), reopened.getShown("success"));
        assertEquals(Collections.emptyList(), again.getShown("error"));
    }

    @Test
    void monthlyFilersAccruingBySeasonCompareQuarterEndMonthsOnlyAndANewDateMovesPeriodAndNumber() {
        // May is no quarter-end month, so opening raises the error, leaves period and number
        // empty, and a save stores nothing.
        FormView may = open("2024-05-15");
        assertEquals(Collections.singletonList("当前税务组织允许比对期间为：3、6、9、12月。"), may.getShown("error"));
        assertNull(may.getModel().getValue("skssqq"));
        assertNull(may.getModel().getValue("billno"));
        may.invokeOperation("save");
        assertFalse(QueryServiceHelper.exists(PAGE, new QFilter[0]));

        // With the row deadline changed to ajsb, the same May date proposes the whole second
        // quarter instead.
        card(org, true, "deadline", "ajsb");
        FormView quarter = open("2024-05-15");
        assertEquals("2024-04-01~2024-06-30", period(quarter));
        String q2 = (String) quarter.getModel().getValue("billno");
        // Moving the start into August shifts the period to the third quarter and assigns a new
        // bill number.
        quarter.getModel().setValue("skssqq", d("2024-08-10"));
        assertEquals("2024-07-01~2024-09-30", period(quarter));
        String q3 = (String) quarter.getModel().getValue("billno");
        assertTrue(q3.startsWith("TCCIT_CITRTA_QUERY-"), q3);
        assertNotEquals(q2, q3);
        assertEquals(Collections.emptyList(), quarter.getShown("error"));
    }

    @Test
    void unauditWaitsForTheProvisionBillToGoAndBranchOrgsAreRefused() {
        // A stored audited draft marked generatebusinessdoc true stands for one whose provision
        // bill exists, so unaudit must fail and keep status C.
        DynamicObject audited = draft(org, "2024-06-01", "2024-06-30", "CITRTA-9", "C");
        audited.set("generatebusinessdoc", Boolean.TRUE);
        save(audited);
        FormView page = open("2024-06-15");
        assertEquals("CITRTA-9", page.getModel().getValue("billno"));
        assertEquals(Boolean.TRUE, page.getVisible("newjtd"));
        page.invokeOperation("unaudit");
        assertEquals(Collections.singletonList("只有未生成计提单的数据允许反审核。"), page.getShown("error"));
        assertEquals("C", stored("CITRTA-9").getString("billstatus"));

        // Clearing the mark lets unaudit reset the draft to A and hides newjtd again.
        audited.set("generatebusinessdoc", Boolean.FALSE);
        save(audited);
        page.invokeOperation("unaudit");
        assertEquals("A", stored("CITRTA-9").getString("billstatus"));
        assertEquals(Boolean.FALSE, page.getVisible("newjtd"));

        // Making org a branch of a newly built group is enough for the page to refuse it and leave
        // the period empty.
        group(taxpayer("总", "aysb", "jmqy", "czzs"), org);
        FormView branch = open("2024-06-15");
        assertEquals(Collections.singletonList("当前组织为分支机构，无需编制底稿。"), branch.getShown("error"));
        assertNull(branch.getModel().getValue("skssqq"));
    }

    @Test
    void theOrgIsCheckedAgainstItsCardAndTheUsersGrants() {
        taxpayer("乙", "aysb", "fjmqy", "czzs");
        FormView page = open("2024-06-15");
        // The org picker lists only org, not the non-resident 乙 created above.
        List<QFilter> picker = page.clickF7("org", 0).getListFilterParameter().getQFilters();
        assertEquals(TestData.idsOf(org), TestData.ids(QueryServiceHelper.query("bos_org", "id", picker.toArray(new QFilter[0]))));
        // Each save follows one card change and raises one error, in this order. The checked card
        // fields are resident type, levy type, then the tax row's enable flag.
        card(org, true, "residenttype", "fjmqy");
        page.invokeOperation("save");
        card(org, true, "residenttype", "jmqy");
        card(org, true, "levytype", "hdzs");
        page.invokeOperation("save");
        card(org, true, "enable", "0");
        page.invokeOperation("save");
        assertEquals(Arrays.asList("非居民企业暂不支持此功能。", "核定征收组织暂不支持此功能。", "“甲”组织企业所得税税种尚未启用。"),
                page.getShown("error"));
        assertFalse(QueryServiceHelper.exists(PAGE, new QFilter[0]));

        // With the add grant removed, the card is restored first, so that the grant is the only
        // reason the page refuses.
        DeleteServiceHelper.delete(HasPermOrgResult.GRANTS, new QFilter[]{new QFilter("permitem", "=", ADD)});
        card(org, true, "enable", "1");
        card(org, true, "levytype", "czzs");
        FormView refused = open("2024-09-15");
        assertEquals(Collections.singletonList("无比对底稿的“新增”权限，请联系管理员。"), refused.getShown("error"));
        // The refused page hides audit and never stores a declarepageid in its cache.
        assertEquals(Boolean.FALSE, refused.getVisible("audit"));
        assertNull(refused.getPageCache().get("declarepageid"));
    }
}
