/*
 * Tests the annual declaration page by seeding orgs, returns, return lines and org groups, opening
 * the page for an org and period, then acting as the host: answering confirm boxes, raising the
 * report's client callback, and clicking toolbar items. taxOrg gives an org a tax card and a tax
 * org, declaration creates a return together with a declare main record under the same id, line
 * adds return lines, and group adds an audited income tax group. Assertions read shown messages,
 * shown forms and their custom params, model values, the page cache, and the payable stored on the
 * declare main record. setUp empties the store so each test sees only its own rows.
 */
package kd.taxc.tccit.formplugin.declare;

import static kd.taxc.tccit.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

/** The annual declaration page, opened, answered and called back as the host does. */
class NewTccitMainSbbPluginTest {

    private static final String FORM = "tccit_year_declare_report";
    /**
     * The confirm text expected before preselection.
     */
    private static final String PRESELECT = "系统将根据上年申报事项对填报表单进行预勾选，确定继续吗 ？";
    /**
     * Base data ids written into last year's lines and expected back unchanged in the business
     * map.
     */
    private static final String OVERSEAS = "1646260294139589632";
    private static final String MIXED = "1646260294139589633";

    @BeforeEach
    void setUp() {
        MemoryStore.get().clear();
    }

    /** An org with a usable card (income tax row of this levy type, this register type) and its tax org, a taxpayer in use. */
    private static DynamicObject taxOrg(String name, String levytype, String registerType) {
        DynamicObject org = org(name, true);
        // Register type "100" is the usable one here; "400" and "400.100" are refused by the tests
        // below.
        DynamicObject card = obj("tctb_tax_main", "orgid", org, "billstatus", "C", "enable", "1",
                "registertype", saved("bd_registertype", "longnumber", registerType));
        // One income tax category row carrying the levy type under test.
        DynamicObject row = card.getDynamicObjectCollection("categoryentryentity").addNew();
        row.set("taxtype", "qysds");
        row.set("levytype", levytype);
        save(card);
        // The tax org shares the org's primary key, which lets setTaxOrg load it by that key.
        saved("bastax_taxorg", "id", org.getPkValue(), "org", org, "taxpayer", name, "istaxpayer", "1", "status", "1");
        return org;
    }

    private static void setTaxOrg(DynamicObject org, String field, String value) {
        DynamicObject taxOrg = BusinessDataServiceHelper.loadSingle(org.getPkValue(), "bastax_taxorg");
        taxOrg.set(field, value);
        save(taxOrg);
    }

    /** The org's return of the type for the year, and its declaration main record under the same id. */
    private static DynamicObject declaration(DynamicObject org, String type, String year, String declarestatus) {
        DynamicObject nsrxx = saved("tcvat_nsrxx", "org", org, "type", type, "skssqq", d(year + "-01-01"),
                "skssqz", d(year + "-12-31"), "billstatus", "A", "declarestatus", declarestatus);
        // The declare main record reuses the return's id and starts with a zero payable, which the
        // page later overwrites.
        saved("tctb_declare_main", "id", nsrxx.getPkValue(), "bqybtse", BigDecimal.ZERO);
        return nsrxx;
    }

    private static DynamicObject line(String entity, DynamicObject declaration, String ewblxh, Object... fieldValues) {
        DynamicObject row = obj(entity, "sbbid", declaration.getPkValue(), "ewblxh", ewblxh);
        for (int i = 0; i < fieldValues.length; i += 2) {
            Object value = fieldValues[i + 1];
            // Numbers go through toString into BigDecimal, so a double such as 0.7 arrives as
            // exactly 0.7. Other values are set as they are.
            row.set((String) fieldValues[i], value instanceof Number ? new BigDecimal(value.toString()) : value);
        }
        return save(row);
    }

    /** An audited income tax group collected by the head, in force since 2020: rows of org, company type, declaration, level. */
    private static void group(DynamicObject head, Object... rows) {
        DynamicObject group = obj("tctb_org_group_latest", "taxtype", "qysds", "status", "2", "billstatus", "C",
                "effectdate", d("2020-01-01"));
        // Rows come in fours (org, company type, declaration, level), and every row is collected
        // by the head.
        for (int i = 0; i < rows.length; i += 4) {
            DynamicObject row = group.getDynamicObjectCollection("orgrow").addNew();
            row.set("orgid", id((DynamicObject) rows[i]));
            row.set("collectorg", id(head));
            row.set("kdqjyqylx", rows[i + 1]);
            row.set("declaration", rows[i + 2]);
            row.set("levelname", rows[i + 3]);
        }
        save(group);
    }

    private static FormView open(DynamicObject org, String from, String to) {
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", String.valueOf(id(org)));
        params.put("skssqq", from);
        params.put("skssqz", to);
        return FormView.open(FORM, params, null);
    }

    private static void reportCallsBack(FormView view) {
        // Acts as the report calling back for sheet A100000 with empty data, which makes the page
        // refresh its summary panel.
        view.raiseCustomEvent("tabcontent", "clientcallback", "{\"sheetid\":\"A100000\",\"data\":{}}");
    }

    private static FormShowParameter lastReport(FormView view) {
        List<FormShowParameter> shown = view.getShownForms();
        // The latest shown form, or null if none was shown.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    private static DeclareRequestModel request(FormShowParameter report) {
        // The report params carry the request as JSON under declareRequestData.
        return SerializationUtils.fromJsonString((String) report.getCustomParams().get("declareRequestData"), DeclareRequestModel.class);
    }

    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "expected " + expected + " but was " + actual);
    }

    private static BigDecimal storedPayable(DynamicObject declaration) {
        return BusinessDataServiceHelper.loadSingle(declaration.getPkValue(), "tctb_declare_main").getBigDecimal("bqybtse");
    }

    @Test
    void aNewYearIsPreselectedFromLastYearThenSummedUpAndRecalcClearsTheCellHistory() {
        DynamicObject org = taxOrg("甲公司", "czzs", "100");
        DynamicObject last = declaration(org, "qysdsnb", "2023", "declared");
        line("tccit_qysds_a107011_dyn", last, "1", "tzxzbasedata", OVERSEAS, "hj", 500);
        line("tccit_qysds_a107011_dyn1", last, "1", "tzxzbasedata", MIXED);

        FormView view = open(org, "2024-05-10", "2024-06-30");

        // A period from mid-May to June becomes the whole year 2024.
        assertEquals(d("2024-01-01"), view.getModel().getValue("skssqq"));
        assertEquals(d("2024-12-31"), view.getModel().getValue("skssqz"));
        // no 2024 return and no year draft, 2023 declared: the user is asked first, nothing is shown yet
        assertEquals(Collections.singletonList(PRESELECT), view.getShown("confirm"));
        assertTrue(view.getShownForms().isEmpty());

        view.answerConfirm(MessageBoxResult.Yes);

        FormShowParameter report = lastReport(view);
        assertEquals("tabcontent", report.getOpenStyle().getTargetKey());
        // The key is org id, start, end and return type joined by underscores.
        assertEquals(id(org) + "_2024-01-01_2024-12-31_qysdsnb", report.getCustomParams().get("unikey"));
        // Map keys are entity, line number and field joined by "#".
        Map<String, String> copied = new HashMap<>();
        copied.put("tccit_qysds_a107011_dyn#1#tzxzbasedata", OVERSEAS);
        copied.put("tccit_qysds_a107011_dyn1#1#tzxzbasedata", MIXED);
        assertEquals(copied, request(report).getBusinessMap());
        assertEquals(Collections.singletonList("填报表单预勾选完成。"), view.getShown("success"));

        // the return is worked out and saved, and the report calls back: the head-office panel
        DynamicObject current = declaration(org, "qysdsnb", "2024", "undeclared");
        // Expected on the panel: bqybtse takes sjynsdse 250, ynssde takes bnljsjyyjsdse 100, and
        // bqjmse takes bnybtsdse 150. fpbl is 250 / yysr 1000 = 25.00%, and the stored payable is
        // bnybtsdse 150.
        line("tccit_qysds_a100000", current, "1", "sjynsdse", 250, "bnljsjyyjsdse", 100, "bnybtsdse", 150, "yysr", 1000);
        reportCallsBack(view);
        assertTrue(view.getVisible("summary1"));
        assertFalse(view.getVisible("summary2"));
        assertAmount("250", view.getModel().getValue("bqybtse"));
        assertAmount("100", view.getModel().getValue("ynssde"));
        assertAmount("150", view.getModel().getValue("bqjmse"));
        assertEquals("25.00%", view.getModel().getValue("fpbl"));
        assertAmount("150", storedPayable(current));

        // A cell history row for this return, which recalc plus a Yes answer deletes.
        saved("tccit_declare_cell_history", "sbbid", current.getPkValue(), "cellkey", "tccit_qysds_a100000#1#yysr");
        view.clickItem("toolbarap", "recalc");
        view.answerConfirm(MessageBoxResult.Yes);
        assertFalse(QueryServiceHelper.exists("tccit_declare_cell_history",
                new QFilter[]{new QFilter("sbbid", "=", current.getPkValue())}));
    }

    @Test
    void aBranchShowsItsShareAndWritesItsActualTaxOrElseItsAllocatedPayableBack() {
        DynamicObject head = taxOrg("总公司", "czzs", "100");
        DynamicObject branch = taxOrg("分公司", "czzs", "100");
        // The head is level 1 with type 210 and declaration 2; the branch is level 2 with type 311
        // and declaration 3.
        group(head, head, "210", "2", "1", branch, "311", "3", "2");
        DynamicObject ret = declaration(branch, "qysdsnb_fzjg", "2024", "undeclared");
        DynamicObject zb = line("tccit_qysds_zb", ret, "1", "fzjgbqftybtsdse", 1200, "fsjybsdse", 0);
        line("tccit_qysds_zjgxx", ret, "1", "ynsdse", 10000);
        line("tccit_qysds_zjgxx", ret, "2", "fzjgmc", "其他分公司", "fpbl", 0.7, "fpse", 7000);
        // The panel takes this row because its fzjgmc matches the branch's name.
        line("tccit_qysds_zjgxx", ret, "3", "fzjgmc", "分公司", "fpbl", 0.3, "fpse", 3000);

        FormView view = open(branch, "2024-01-01", "2024-12-31");
        assertTrue(view.getShown("confirm").isEmpty());
        assertEquals("qysdsnb_fzjg", lastReport(view).getCustomParams().get("templatetype"));
        reportCallsBack(view);

        assertTrue(view.getVisible("summary2"));
        assertFalse(view.getVisible("summary1"));
        assertAmount("10000", view.getModel().getValue("ynssde"));
        assertAmount("0.3", view.getModel().getValue("fpbl"));
        assertAmount("3000", view.getModel().getValue("fpsdse"));
        // With fsjybsdse at 0, the payable written back is the allocated 1200; once fsjybsdse is
        // 900, that is written instead.
        assertAmount("1200", storedPayable(ret));

        zb.set("fsjybsdse", new BigDecimal("900"));
        save(zb);
        reportCallsBack(view);
        assertAmount("900", storedPayable(ret));
    }

    @Test
    void orgChecksRefuseIndividualsDeemedZeroDeclarationLocalBranchesNonTaxpayerHeadsAndDisabledMembers() {
        FormView individual = open(taxOrg("个体户", "czzs", "400.100"), "2024-01-01", "2024-12-31");
        // Register type "400.100" is refused, and no report is opened.
        assertEquals(Collections.singletonList("企业所得税功能未向个体经营企业开放，请在基础资料修改企业登记注册类型"), individual.getShown("error"));
        assertTrue(individual.getShownForms().isEmpty());

        DynamicObject deemed = taxOrg("核定", "hdzs", "100");
        DynamicObject audited = taxOrg("查账", "czzs", "100");
        for (DynamicObject org : new DynamicObject[]{deemed, audited}) {
            AppParam param = new AppParam();
            param.setAppId("tccit");
            param.setOrgId(id(org));
            // Zero declaration is switched on for both orgs, but only the hdzs levy type is
            // refused.
            SystemParamServiceHelper.saveAppParameter(param, Collections.singletonMap("zerodeclare", Boolean.TRUE));
        }
        assertEquals(Collections.singletonList("该组织当前征收方式不支持核定零申报。"), open(deemed, "2024-01-01", "2024-12-31").getShown("error"));
        assertTrue(open(audited, "2024-01-01", "2024-12-31").getShown("error").isEmpty());

        DynamicObject head = taxOrg("总部", "czzs", "100");
        DynamicObject second = taxOrg("二级", "czzs", "100");
        DynamicObject third = taxOrg("三级", "czzs", "100");
        DynamicObject local = taxOrg("不就地", "czzs", "100");
        group(head, head, "210", "2", "1", second, "311", "3", "2", third, "311", "3", "3", local, "312", "3", "2");
        // A type-312 branch is refused because it does not file independently.
        assertEquals(Collections.singletonList("当前组织为不就地年报所得税的分支机构，无需独立申报！"),
                open(local, "2024-01-01", "2024-12-31").getShown("error"));

        // The head is refused while it is not a taxpayer, and restored afterwards for the checks
        // that follow.
        setTaxOrg(head, "istaxpayer", "0");
        FormView nonTaxpayer = open(head, "2024-01-01", "2024-12-31");
        assertEquals(Collections.singletonList("汇总组织为非纳税主体，保存失败, 请修改汇总方案。"), nonTaxpayer.getShown("error"));
        assertTrue(nonTaxpayer.getShownForms().isEmpty());
        setTaxOrg(head, "istaxpayer", "1");

        // only a third-level member disabled: a tip, and the page goes on
        setTaxOrg(third, "status", "0");
        FormView tipped = open(head, "2024-01-01", "2024-12-31");
        assertEquals(1, tipped.getShown("tip").size());
        // The tip text starts with this prefix; the rest is not checked.
        assertTrue(tipped.getShown("tip").get(0).startsWith("当前汇总方案下的三级税务组织状态存在更新变动"));
        assertEquals(1, tipped.getShownForms().size());

        // a second-level member disabled too: refused, naming every disabled member
        setTaxOrg(second, "status", "0");
        FormView refused = open(head, "2024-01-01", "2024-12-31");
        // The message names both disabled members, second level first.
        assertEquals(Collections.singletonList("存在【二级】【三级】组织为禁用的税务组织，保存失败，请先修改汇总方案后同步更新分支机构分摊台账"),
                refused.getShown("error"));
        assertTrue(refused.getShownForms().isEmpty());
    }

    @Test
    void preselectionIsAskedOnlyForANewReturnWithoutYearDraftAfterADeclaredYearAndNoCopiesNothing() {
        DynamicObject drafted = taxOrg("有底稿", "czzs", "100");
        declaration(drafted, "qysdsnb", "2023", "declared");
        // A year draft for 2024 exists, so no preselection is asked.
        saved("tccit_nssb_list", "org", drafted, "skssqq", d("2024-01-01"), "skssqz", d("2024-12-31"),
                "templatetype", "draft_qysdsnb", "billstatus", "A");
        DynamicObject undeclared = taxOrg("上年未申报", "czzs", "100");
        // Last year was not declared, so no preselection is asked.
        declaration(undeclared, "qysdsnb", "2023", "undeclared");
        DynamicObject existing = taxOrg("已有报表", "czzs", "100");
        declaration(existing, "qysdsnb", "2023", "declared");
        // This year's return already exists, so no preselection is asked.
        declaration(existing, "qysdsnb", "2024", "undeclared");
        for (DynamicObject org : new DynamicObject[]{drafted, undeclared, existing}) {
            FormView view = open(org, "2024-01-01", "2024-12-31");
            assertTrue(view.getShown("confirm").isEmpty(), org.getString("name"));
            assertEquals(1, view.getShownForms().size());
        }

        DynamicObject declined = taxOrg("不预勾选", "czzs", "100");
        DynamicObject last = declaration(declined, "qysdsnb", "2023", "declared");
        line("tccit_qysds_a107011_dyn", last, "1", "tzxzbasedata", OVERSEAS);
        FormView view = open(declined, "2024-01-01", "2024-12-31");
        // Answering No still opens the report, with a refresh flag, an empty business map and no
        // success message.
        view.answerConfirm(MessageBoxResult.No);
        DeclareRequestModel request = request(lastReport(view));
        assertTrue(request.getRefresh());
        assertTrue(request.getBusinessMap().isEmpty());
        assertTrue(view.getShown("success").isEmpty());
    }

    @Test
    void theHeadPanelReadsTheUndeclaredReturnOnlyAndARatioWithoutRevenueIsZero() {
        DynamicObject org = taxOrg("乙公司", "czzs", "100");
        DynamicObject current = declaration(org, "qysdsnb", "2024", "undeclared");
        // yysr 0 gives a ratio of 0.00% rather than a division error.
        line("tccit_qysds_a100000", current, "1", "sjynsdse", 80, "bnljsjyyjsdse", 30, "bnybtsdse", 50, "yysr", 0);
        FormView view = open(org, "2024-01-01", "2024-12-31");
        reportCallsBack(view);
        assertEquals("0.00%", view.getModel().getValue("fpbl"));
        // The panel shows sjynsdse 80, while the stored payable is bnybtsdse 50.
        assertAmount("80", view.getModel().getValue("bqybtse"));
        assertAmount("50", storedPayable(current));

        // once declared, the panel shows zeros and the declared payable stays
        current.set("declarestatus", "declared");
        save(current);
        reportCallsBack(view);
        assertAmount("0", view.getModel().getValue("bqybtse"));
        assertAmount("0", view.getModel().getValue("bqjmse"));
        assertAmount("50", storedPayable(current));
    }

    @Test
    void periodEditsSnapToTheYearOrgSwitchesFollowTheChecksAndSaveNeedsAUsableOrg() {
        DynamicObject org = taxOrg("丙公司", "czzs", "100");
        DynamicObject previous = declaration(org, "qysdsnb", "2023", "undeclared");
        FormView view = open(org, "2024-01-01", "2024-12-31");

        // An end date in March 2023 snaps both ends to 2023, and the page caches the 2023 return's
        // id.
        view.getModel().setValue("skssqz", d("2023-03-03"));
        assertEquals(d("2023-01-01"), view.getModel().getValue("skssqq"));
        assertEquals(d("2023-12-31"), view.getModel().getValue("skssqz"));
        assertEquals(String.valueOf(id(previous)), view.getPageCache().get("cache_sbbid"));

        DynamicObject individual = taxOrg("个体", "czzs", "400");
        // Switching to an individual business is refused, and the org reverts.
        view.getModel().setValue("org", id(individual));
        assertEquals(id(org), ((DynamicObject) view.getModel().getValue("org")).getLong("id"));
        DynamicObject other = taxOrg("丁公司", "czzs", "100");
        // An accepted switch caches the new org id, keeps the 2023 period, and opens a report for
        // that org.
        view.getModel().setValue("org", id(other));
        assertEquals(String.valueOf(id(other)), view.getPageCache().get("oldorgid"));
        assertEquals(d("2023-01-01"), view.getModel().getValue("skssqq"));
        assertEquals(String.valueOf(id(other)), lastReport(view).getCustomParams().get("orgid"));

        assertTrue(view.clickItem("toolbarap", "save"));
        DynamicObject card = BusinessDataServiceHelper.loadSingle("tctb_tax_main", "id",
                new QFilter[]{new QFilter("orgid", "=", id(other))});
        // Disabling the new org's card makes save fail. The error list then holds the earlier
        // individual refusal followed by this one.
        card.set("enable", "0");
        save(card);
        assertFalse(view.clickItem("toolbarap", "save"));
        assertEquals(Arrays.asList("企业所得税功能未向个体经营企业开放，请在基础资料修改企业登记注册类型",
                "当前税务组织未审核或不可用，无法执行当前操作。"), view.getShown("error"));
    }
}
