/*
 * Tests the quarterly declaration report page "tccit_seasonal_declare_report" opened with orgid,
 * skssqq and skssqz parameters. Opening fits the period to the org's filing cycle, finds that
 * org's tcvat_nsrxx declaration for the period and opens its report into "tabcontent". The
 * report's client callback makes the page read amounts from the sheet entities into summary fields
 * and write the payable back to tctb_declare_main. taxOrg, declaration, sheet and group build the
 * stored data, and open and reportCallsBack act as the host. The tests cover period fitting,
 * refusals, the 2015 template by company type, branches, other templates, and history with recalc
 * and save.
 */
package kd.taxc.tccit.formplugin.seasonal;

import static kd.taxc.tccit.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** The quarterly declaration report (page "3" of the quarterly draft wizard), opened and called back as the host does. */
class TccitDeclarationEditPluginTest {

    private static final String FORM = "tccit_seasonal_declare_report";
    /**
     * Template ids carried by a declaration: JB2015 reads the tccit_qysds_zb2015 sheet, HD2020
     * reads tccit_hdzs2018_zb, and the other id used here, "1", reads tccit_qysds_zb.
     */
    private static final String JB2015 = "895435166112038912";
    private static final String HD2020 = "935447447721750528";

    @BeforeEach
    void setUp() {
        // Each test builds its data in an emptied store.
        MemoryStore.get().clear();
    }

    /** An org with a usable card whose income tax row has this deadline, levy type and resident type, and its tax org. */
    private static DynamicObject taxOrg(String name, String deadline, String levytype, String residenttype) {
        // The card is usable (billstatus "C", enable "1") with one income tax row; the tax-org
        // record carries the taxpayer name and a unified social code made from it.
        DynamicObject org = org(name, true);
        DynamicObject card = obj("tctb_tax_main", "orgid", org, "billstatus", "C", "enable", "1");
        DynamicObject row = card.getDynamicObjectCollection("categoryentryentity").addNew();
        row.set("taxtype", "qysds");
        row.set("deadline", deadline);
        row.set("levytype", levytype);
        row.set("residenttype", residenttype);
        save(card);
        saved("bastax_taxorg", "org", org, "taxpayer", name, "unifiedsocialcode", "USC-" + name);
        return org;
    }

    /** A declaration of the org for the period, and its declaration main record under the same id. */
    private static DynamicObject declaration(DynamicObject org, String type, String from, String to, String templateid) {
        // The declaration starts with billstatus "A" and status "undeclared". Its main record has
        // the same primary key and a payable of zero, so any write-back after the callback shows
        // up.
        DynamicObject nsrxx = saved("tcvat_nsrxx", "org", org, "type", type, "skssqq", d(from), "skssqz", d(to),
                "templateid", templateid, "billstatus", "A", "declarestatus", "undeclared");
        saved("tctb_declare_main", "id", nsrxx.getPkValue(), "bqybtse", BigDecimal.ZERO);
        return nsrxx;
    }

    private static DynamicObject sheet(String entity, DynamicObject declaration, Object... fieldValues) {
        // Every sheet row gets sbbid equal to the declaration's key and ewblxh "1". Values pass
        // through toString into BigDecimal, so ints such as 1200 work; the pairs must alternate as
        // in obj.
        DynamicObject row = obj(entity, "sbbid", declaration.getPkValue(), "ewblxh", "1");
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], new BigDecimal(fieldValues[i + 1].toString()));
        }
        return save(row);
    }

    /** An audited income tax group in force since 2020: rows of org, parent, company type, declaration. */
    private static void group(Object... rows) {
        // Rows come in fours: org, parent, company type, declaration. A null parent is stored as
        // 0L, which marks the top of the group.
        DynamicObject group = obj("tctb_org_group_latest", "taxtype", "qysds", "status", "2", "billstatus", "C",
                "effectdate", d("2020-01-01"));
        for (int i = 0; i < rows.length; i += 4) {
            DynamicObject row = group.getDynamicObjectCollection("orgrow").addNew();
            row.set("orgid", id((DynamicObject) rows[i]));
            row.set("parentid", rows[i + 1] == null ? 0L : id((DynamicObject) rows[i + 1]));
            row.set("kdqjyqylx", rows[i + 2]);
            row.set("declaration", rows[i + 3]);
        }
        save(group);
    }

    private static FormView open(DynamicObject org, String from, String to, Object... extraParams) {
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", String.valueOf(id(org)));
        params.put("skssqq", from);
        params.put("skssqz", to);
        // The extra pairs go into the same map after the fixed ones, so "from", "templatetype" or
        // "draftpurpose" can be added or a fixed key overridden.
        for (int i = 0; i < extraParams.length; i += 2) {
            params.put((String) extraParams[i], extraParams[i + 1]);
        }
        return FormView.open(FORM, params, null);
    }

    /** The report in the page has computed its sheets and calls back. */
    private static void reportCallsBack(FormView view) {
        // The callback carries sheet A200000 and empty data, so the page takes its amounts from
        // the stored sheets; sheets must therefore be saved before this call.
        view.raiseCustomEvent("tabcontent", "clientcallback", "{\"sheetid\":\"A200000\",\"data\":{}}");
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so "0.30" matches a stored 0.3 and "1200" matches 1200.00.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "expected " + expected + " but was " + actual);
    }

    private static BigDecimal storedPayable(DynamicObject declaration) {
        // Reloads the main record, so the check sees what the page stored rather than the page's
        // field.
        return BusinessDataServiceHelper.loadSingle(declaration.getPkValue(), "tctb_declare_main").getBigDecimal("bqybtse");
    }

    private static FormShowParameter lastReport(FormView view) {
        List<FormShowParameter> shown = view.getShownForms();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    @Test
    void openingSnapsToTheQuarterAndWritesThePayableOfTheSavedSheetsBack() {
        DynamicObject org = taxOrg("甲公司", "ajsb", "czzs", "jmqy");
        DynamicObject q2 = declaration(org, "qysdsjb", "2024-04-01", "2024-06-30", JB2015);
        sheet("tccit_qysds_zb2015", q2, "byswjgqdyjsde", 0, "bysjynsdse", 0, "bysjybsdse", 1200, "byynsdse", 0, "sjlre", 5000);
        sheet("tccit_qysds_fb_jmmx2015", q2, "total", 300);

        // Deadline "ajsb" is quarterly: a start of 2024-05-10 moves to 2024-04-01, the end to
        // 2024-06-30, and the page caches that quarter's declaration.
        FormView view = open(org, "2024-05-10", "2024-05-31");

        // a quarterly org: the month picked snaps to its quarter, whose return is shown in the page
        assertEquals(d("2024-04-01"), view.getModel().getValue("skssqq"));
        assertEquals(d("2024-06-30"), view.getModel().getValue("skssqz"));
        assertEquals(String.valueOf(id(q2)), view.getPageCache().get("cache_sbbid"));
        FormShowParameter report = lastReport(view);
        assertEquals("tabcontent", report.getOpenStyle().getTargetKey());
        assertEquals("qysdsjb", report.getCustomParams().get("templatetype"));
        // a general company (in no group) shows the panels 30, 32 and 34
        assertTrue(view.getVisible("flexpanelap30"));
        assertFalse(view.getVisible("flexpanelap31"));

        reportCallsBack(view);

        // Both earlier amounts are 0, so the payable is bysjybsdse's 1200. bqynssde takes sjlre's
        // 5000 because byynsdse is 0. bqjmse is the exemption sheet's total of 300, and 1200 is
        // written back.
        assertAmount("1200", view.getModel().getValue("bqybtse"));
        assertAmount("5000", view.getModel().getValue("bqynssde"));
        assertAmount("300", view.getModel().getValue("bqjmse"));
        assertAmount("0", view.getModel().getValue("fpsdse"));
        assertAmount("1200", storedPayable(q2));
    }

    @Test
    void periodFollowsTheDeadlineOrTheAccrualCycleAndEditsSnapToIt() {
        DynamicObject org = taxOrg("乙公司", "aysb", "czzs", "jmqy");
        DynamicObject august = declaration(org, "qysdsjb", "2024-08-01", "2024-08-31", "1");
        // Deadline "aysb" is monthly: a start of 2024-05-10 gives May, the end date passed is
        // dropped, and with no May declaration the cached id is empty.
        FormView view = open(org, "2024-05-10", "2024-06-20");
        assertEquals(d("2024-05-01"), view.getModel().getValue("skssqq"));
        assertEquals(d("2024-05-31"), view.getModel().getValue("skssqz"));
        assertEquals("", view.getPageCache().get("cache_sbbid"));

        // picking a day in August moves the whole period to August and loads its return
        view.getModel().setValue("skssqq", d("2024-08-15"));
        assertEquals(d("2024-08-01"), view.getModel().getValue("skssqq"));
        assertEquals(d("2024-08-31"), view.getModel().getValue("skssqz"));
        assertEquals("2024-08-31", view.getPageCache().get("skssqz"));
        assertEquals(String.valueOf(id(august)), view.getPageCache().get("cache_sbbid"));

        // for accrual the accrual plan's quarterly cycle rules, whatever the deadline
        accrualPlan(org, "season");
        // With purpose "sjjt" the quarterly cycle of the org's accrual plan decides the period
        // even though the deadline is monthly.
        FormView accrual = open(org, "2024-05-10", "2024-05-31", "draftpurpose", "sjjt");
        assertEquals(d("2024-04-01"), accrual.getModel().getValue("skssqq"));
        assertEquals(d("2024-06-30"), accrual.getModel().getValue("skssqz"));
    }

    @Test
    void nonResidentsAndZeroDeclarationUnderDeemedLevyAreRefused() {
        DynamicObject fjm = taxOrg("非居民", "ajsb", "czzs", "fjmqy");
        // Resident type "fjmqy" stops the page with a tip before any report opens.
        FormView refused = open(fjm, "2024-04-01", "2024-06-30");
        assertEquals(Collections.singletonList("非居民企业申报表模板尚未维护，暂不支持申报。"), refused.getShown("tip"));
        assertTrue(refused.getShownForms().isEmpty());

        DynamicObject hdzs = taxOrg("核定", "ajsb", "hdzs", "jmqy");
        DynamicObject czzs = taxOrg("查账", "ajsb", "czzs", "jmqy");
        for (DynamicObject org : new DynamicObject[]{hdzs, czzs}) {
            AppParam param = new AppParam();
            param.setAppId("tccit");
            param.setOrgId(id(org));
            SystemParamServiceHelper.saveAppParameter(param, Collections.singletonMap("zerodeclare", Boolean.TRUE));
        }
        // With zerodeclare on, the hdzs org is refused with an error and no report, while the czzs
        // org opens its report without error.
        FormView deemed = open(hdzs, "2024-04-01", "2024-06-30");
        assertEquals(Collections.singletonList("该组织当前征收方式不支持核定零申报。"), deemed.getShown("error"));
        assertTrue(deemed.getShownForms().isEmpty());
        // zero declaration is fine under audit collection
        FormView audited = open(czzs, "2024-04-01", "2024-06-30");
        assertTrue(audited.getShown("error").isEmpty());
        assertEquals(1, audited.getShownForms().size());

        // switching an open page to the non-resident puts the org back; to a monthly org, the period becomes a month
        DynamicObject monthly = taxOrg("月报", "aysb", "czzs", "jmqy");
        // Switching to the non-resident org is undone: the org field and the cached orgid stay on
        // the czzs org.
        audited.getModel().setValue("org", id(fjm));
        assertEquals(id(czzs), ((DynamicObject) audited.getModel().getValue("org")).getLong("id"));
        assertEquals(String.valueOf(id(czzs)), audited.getPageCache().get("orgid"));
        // Switching to a monthly org records it as oldorgid, narrows the current start to its
        // month (April), and reopens the report for that org.
        audited.getModel().setValue("org", id(monthly));
        assertEquals(String.valueOf(id(monthly)), audited.getPageCache().get("oldorgid"));
        assertEquals(d("2024-04-01"), audited.getModel().getValue("skssqq"));
        assertEquals(d("2024-04-30"), audited.getModel().getValue("skssqz"));
        assertEquals(String.valueOf(id(monthly)), lastReport(audited).getCustomParams().get("orgid"));
    }

    @Test
    void payableOfThe2015TemplateFollowsTheCompanyType() {
        DynamicObject org = taxOrg("丙公司", "ajsb", "czzs", "jmqy");
        DynamicObject q2 = declaration(org, "qysdsjb", "2024-04-01", "2024-06-30", JB2015);
        DynamicObject zb = sheet("tccit_qysds_zb2015", q2, "byswjgqdyjsde", 700, "bysjynsdse", 900, "bysjybsdse", 1200,
                "byynsdse", 2500, "sjlre", 5000);
        // As a company in no group, the payable is byswjgqdyjsde's 700 while it is non-zero.
        // Zeroing it and calling back gives bysjynsdse's 900, which is also written back. bqynssde
        // here is byynsdse's 2500, not sjlre's 5000.
        FormView view = open(org, "2024-04-01", "2024-06-30");
        reportCallsBack(view);
        // a general company takes the first non-zero of the tax office's amount and the actual tax
        assertAmount("700", view.getModel().getValue("bqybtse"));
        assertAmount("2500", view.getModel().getValue("bqynssde"));
        assertAmount("0", view.getModel().getValue("bqjmse"));
        zb.set("byswjgqdyjsde", BigDecimal.ZERO);
        save(zb);
        reportCallsBack(view);
        assertAmount("900", view.getModel().getValue("bqybtse"));
        assertAmount("900", storedPayable(q2));

        // a head office (210) adds up its own share, the central treasury's and the production units'
        DynamicObject head = taxOrg("总部", "ajsb", "czzs", "jmqy");
        // A head org, company type "210" at the top of the group: 100 + 40 + 60 = 200, and
        // jgfpsdse's 999 is not added.
        group(head, null, "210", "2");
        DynamicObject headQ2 = declaration(head, "qysdsjb", "2024-04-01", "2024-06-30", JB2015);
        sheet("tccit_qysds_zb2015", headQ2, "zjgstsdse", 100, "czjzfpsdse", 40, "zjgdlscjybmyftsdse", 60, "jgfpsdse", 999);
        FormView headView = open(head, "2024-04-01", "2024-06-30");
        reportCallsBack(headView);
        assertAmount("200", headView.getModel().getValue("bqybtse"));
        assertAmount("200", storedPayable(headQ2));
        assertTrue(headView.getVisible("flexpanelap30"));
    }

    @Test
    void aBranchTakesItsShareFromTheHeadOfficeReturnAndANonPrepayingBranchStops() {
        DynamicObject head = taxOrg("总公司", "ajsb", "czzs", "jmqy");
        DynamicObject branch = taxOrg("分公司", "ajsb", "czzs", "jmqy");
        DynamicObject quiet = taxOrg("不就地", "ajsb", "czzs", "jmqy");
        group(head, null, "210", "2", branch, head, "311", "3", quiet, head, "312", "3");
        DynamicObject headQ2 = declaration(head, "qysdsjb", "2024-04-01", "2024-06-30", "1");
        // The head's tccit_qysds_zjgxx rows: row 1 carries the total tax of 10000, rows 2 and 3
        // assign the branch 0.25 and 0.05, and row 4 assigns the non-prepaying branch 0.4.
        save(obj("tccit_qysds_zjgxx", "sbbid", headQ2.getPkValue(), "ewblxh", "1", "ynsdse", new BigDecimal("10000")));
        save(obj("tccit_qysds_zjgxx", "sbbid", headQ2.getPkValue(), "ewblxh", "2", "fzjgmc", "分公司", "fpbl", new BigDecimal("0.25")));
        save(obj("tccit_qysds_zjgxx", "sbbid", headQ2.getPkValue(), "ewblxh", "3", "fzjgmc", "分公司", "fpbl", new BigDecimal("0.05")));
        save(obj("tccit_qysds_zjgxx", "sbbid", headQ2.getPkValue(), "ewblxh", "4", "fzjgmc", "不就地", "fpbl", new BigDecimal("0.4")));
        DynamicObject branchQ2 = declaration(branch, "qysdsjb", "2024-04-01", "2024-06-30", JB2015);
        sheet("tccit_qysds_zb2015", branchQ2, "jgfpsdse", 1400, "sjlre", 6000);
        sheet("tccit_qysds_fb_jmmx2015", branchQ2, "total", 30);
        sheet("tccit_qysds_zb", branchQ2, "fsjybsdse", 1500);

        FormView view = open(branch, "2024-04-01", "2024-06-30");
        // Company type "311" shows the branch panel 31 and hides panel 30.
        assertTrue(view.getVisible("flexpanelap31"));
        assertFalse(view.getVisible("flexpanelap30"));
        reportCallsBack(view);
        // ynssde is the head's 10000. fpbl adds the rows naming this branch, 0.25 + 0.05 = 0.30,
        // and leaves out the 0.4 of the other branch. The other amounts come from the branch's own
        // 2015 sheets: jgfpsdse 1400, sjlre 6000, total 30.
        assertAmount("10000", view.getModel().getValue("ynssde"));
        assertAmount("0.30", view.getModel().getValue("fpbl"));
        assertAmount("1400", view.getModel().getValue("bqybtse"));
        assertAmount("6000", view.getModel().getValue("bqynssde"));
        assertAmount("30", view.getModel().getValue("bqjmse"));
        // a branch's payable written back is its allocated tax, not the report's payable
        assertAmount("1500", view.getModel().getValue("fpsdse"));
        assertAmount("1500", storedPayable(branchQ2));

        DynamicObject quietQ2 = declaration(quiet, "qysdsjb", "2024-04-01", "2024-06-30", "1");
        sheet("tccit_qysds_zb", quietQ2, "fsjybsdse", 700);
        // Company type "312" is refused after the callback. The summary and report areas are
        // hidden, and the stored payable stays 0 though the sheet holds 700.
        FormView quietView = open(quiet, "2024-04-01", "2024-06-30");
        reportCallsBack(quietView);
        assertEquals(Collections.singletonList("当前组织为不就地预缴所得税的分支机构，无需独立填报申报表！"), quietView.getShown("error"));
        assertFalse(quietView.getVisible("summary1"));
        assertFalse(quietView.getVisible("tabcontent"));
        assertAmount("0", storedPayable(quietQ2));
    }

    @Test
    void deemedLevy2020AndOtherTemplatesReadTheirOwnSheets() {
        DynamicObject hd = taxOrg("核定公司", "ajsb", "hdzs", "jmqy");
        DynamicObject hdQ2 = declaration(hd, "qysds_hdzs_jb", "2024-04-01", "2024-06-30", HD2020);
        sheet("tccit_hdzs2018_zb", hdQ2, "bqsjybsdse", 450, "ynssde", 3000, "jfhtjxxwlqy", 20);
        // The HD2020 declaration opens with its own template type. Its sheet gives the payable 450
        // from bqsjybsdse, ynssde 3000 and the exemption 20 from jfhtjxxwlqy.
        FormView view = open(hd, "2024-04-01", "2024-06-30");
        assertEquals("qysds_hdzs_jb", lastReport(view).getCustomParams().get("templatetype"));
        assertEquals(String.valueOf(id(hdQ2)), view.getPageCache().get("cache_sbbid"));
        reportCallsBack(view);
        assertAmount("450", view.getModel().getValue("bqybtse"));
        assertAmount("3000", view.getModel().getValue("bqynssde"));
        assertAmount("20", view.getModel().getValue("bqjmse"));

        DynamicObject plain = taxOrg("普通公司", "ajsb", "czzs", "jmqy");
        // Template id "1" reads tccit_qysds_zb: fsjybsdse 800 becomes the payable and is written
        // back, sjlre gives 4000 and jmsdse gives 50.
        DynamicObject plainQ2 = declaration(plain, "qysdsjb", "2024-04-01", "2024-06-30", "1");
        sheet("tccit_qysds_zb", plainQ2, "fsjybsdse", 800, "sjlre", 4000, "jmsdse", 50);
        FormView plainView = open(plain, "2024-04-01", "2024-06-30");
        reportCallsBack(plainView);
        assertAmount("800", plainView.getModel().getValue("bqybtse"));
        assertAmount("4000", plainView.getModel().getValue("bqynssde"));
        assertAmount("50", plainView.getModel().getValue("bqjmse"));
        assertAmount("800", storedPayable(plainQ2));
    }

    @Test
    void historyKeepsItsTemplateUntilRecalcAndSaveNeedsAUsableOrg() {
        DynamicObject org = taxOrg("丁公司", "ajsb", "czzs", "jmqy");
        // Opened from history, the page keeps the template type passed in. Recalc answered yes
        // reopens the report with qysdsjb, the type that this czzs resident org gets.
        FormView view = open(org, "2024-04-01", "2024-06-30", "from", "history", "templatetype", "qysds_hdzs_jb");
        assertEquals("qysds_hdzs_jb", lastReport(view).getCustomParams().get("templatetype"));
        view.clickItem("toolbarap", "recalc");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("qysdsjb", lastReport(view).getCustomParams().get("templatetype"));

        // Save succeeds while the card is usable. After the card's enable is set to "0", the click
        // returns false and shows the unusable-org error.
        assertTrue(view.clickItem("toolbarap", "save"));
        DynamicObject card = BusinessDataServiceHelper.loadSingle("tctb_tax_main", "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("orgid", "=", id(org))});
        card.set("enable", "0");
        save(card);
        assertFalse(view.clickItem("toolbarap", "save"));
        assertEquals(Collections.singletonList("当前税务组织未审核或不可用，无法执行当前操作。"), view.getShown("error"));
    }
}
