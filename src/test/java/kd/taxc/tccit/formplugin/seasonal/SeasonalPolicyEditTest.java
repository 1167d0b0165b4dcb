/*
 * Tests the seasonal policy page, which the quarterly draft wizard shows as its page, through the
 * SeasonalDraftFixture helpers. setUp resets the store and makes org A a tax org with levy type
 * czzs and resident type jmqy. aptitude adds qualification rows to org A's card before the wizard
 * opens. The first test checks what opening copies into the policy entity. The second checks that
 * a saved policy is reused, that an org with no card gets an error, and that deleteData removes
 * only the policy of its draft purpose.
 */
package kd.taxc.tccit.formplugin.seasonal;

import static kd.taxc.tccit.TestData.*;
import static kd.taxc.tccit.formplugin.seasonal.SeasonalDraftFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/** The seasonal policy page (page "1" of the quarterly draft), opened inside the wizard. */
class SeasonalPolicyEditTest {

    private DynamicObject orgA;

    @BeforeEach
    void setUp() {
        reset();
        orgA = taxOrg("总机构", "czzs", "jmqy");
    }

    /**
     * Each call reloads and re-saves the card, so rows accumulate. A null end date leaves the
     * qualification open-ended, and the credit rating is set to "A" on every row.
     */
    private void aptitude(String type, String start, String end, boolean yxsy) {
        DynamicObject card = card(orgA);
        DynamicObject row = card.getDynamicObjectCollection("apitudeentryentity").addNew();
        row.set("apitudetype", type);
        row.set("apitudestartdate", d(start));
        row.set("apitudeenddate", end == null ? null : d(end));
        row.set("yxsy", yxsy);
        row.set("creditrating", "A");
        save(card);
    }

    @Test
    void openingFillsThePolicyFromTheCardTheGroupAndTheAppParameterWithTheAptitudesOfThePeriod() {
        DynamicObject branch = taxOrg("分支机构", "czzs", "jmqy");
        // Org A's own group row carries company type "210", which opening copies into the policy's
        // declaretype and into the wizard's page cache.
        group(orgA, orgA, "2", "210", branch, "3", "311");
        AppParam param = new AppParam();
        param.setAppId("tccit");
        param.setOrgId((Long) orgA.getPkValue());
        // The app parameter is saved for org A, and opening copies its yjprofitslogic value into
        // the policy.
        SystemParamServiceHelper.saveAppParameter(param, Collections.singletonMap("yjprofitslogic", "bqfse"));
        // For Q1 2024 (2024-01-01 to 2024-03-31): type 1 ended in 2023 and type 3 starts in April,
        // so both are left out. Type 2 (open since 2022) and type 5 (to 2024-02-29) overlap the
        // quarter and are kept in that order, so 2 rows.
        aptitude("1", "2020-01-01", "2023-12-31", true);
        aptitude("2", "2022-01-01", null, true);
        aptitude("3", "2024-04-01", null, true);
        aptitude("5", "2023-01-01", "2024-02-29", false);

        FormView wizard = open(orgA, "nssb");
        FormView policyPage = page(wizard);
        DynamicObject policy = policyPage.getModel().getDataEntity();

        assertEquals(d(Q1_START), policy.getDate("startdate"));
        assertEquals(d(Q1_END), policy.getDate("enddate"));
        assertEquals("nssb", policy.getString("draftpurpose"));
        assertEquals("bqfse", policy.getString("yjprofitslogic"));
        assertEquals("210", policy.getString("declaretype"));
        assertEquals("210", wizard.getPageCache().get("declaretype"));
        assertEquals("czzs", policy.getString("levytype"));
        assertEquals("jmqy", policy.getString("residenttype"));
        assertEquals("100", policy.getDynamicObject("registertype").getString("longnumber"));
        assertEquals("C01 农业", policy.getString("codeandname"));
        DynamicObjectCollection aptitudes = policy.getDynamicObjectCollection("apitudeentryentity");
        assertEquals(2, aptitudes.size());
        assertEquals("2", aptitudes.get(0).getString("apitudetype"));
        assertEquals("5", aptitudes.get(1).getString("apitudetype"));
        // The card row had credit rating "A", but the copied row has none; the prioritytion child
        // is shown for the type 2 row and hidden for the type 5 row.
        assertNull(aptitudes.get(1).get("creditrating"));
        CardEntry cards = policyPage.getControl("apitudeentryentity");
        assertEquals(Boolean.TRUE, cards.getChildVisible("prioritytion", 0));
        assertEquals(Boolean.FALSE, cards.getChildVisible("prioritytion", 1));
        // The tree holds org A and the branch; the branch's row keeps its company type "311".
        DynamicObjectCollection tree = policy.getDynamicObjectCollection("treeentryentity");
        assertEquals(2, tree.size());
        assertEquals(branch.getPkValue(), tree.get(1).get("taxorg_id"));
        assertEquals("311", tree.get(1).getString("kdqjyqylx"));
    }

    @Test
    void aSavedPolicyOpensAsSavedWithoutACardNothingIsFilledAndDeletingTakesOnlyItsPurpose() {
        FormView wizard = open(orgA, "nssb");
        // next saves the policy, and queryOne then finds it. The qualification added after saving
        // does not appear on reopening, because a saved policy opens as stored rather than being
        // refilled from the card.
        click(wizard, "next");
        DynamicObject saved = QueryServiceHelper.queryOne(SeasonalPolicyEdit.ENTITY, "id", null);
        aptitude("2", "2022-01-01", null, true);

        FormView again = open(orgA, "nssb");
        assertEquals(saved.getPkValue(), page(again).getModel().getDataEntity().getPkValue());
        assertEquals("czzs", page(again).getModel().getValue("levytype"));
        assertTrue(page(again).getModel().getEntryEntity("apitudeentryentity").isEmpty());

        // An org with no tax main card gets the initialisation error and no qualification rows.
        DynamicObject orgB = org("无税务信息", true);
        FormView noCard = open(orgB, "nssb");
        assertEquals(Collections.singletonList("信息不全导致初始化失败，请到基础资料-税务信息中完善相关税务信息"), noCard.getShown("error"));
        assertTrue(page(noCard).getModel().getDataEntity().getDynamicObjectCollection("apitudeentryentity").isEmpty());

        // deleteData with purpose "sjjt" leaves the "nssb" policy in place; only the matching
        // purpose deletes it.
        EngineModel model = new EngineModel(String.valueOf(orgA.getPkValue()), Q1_START, Q1_END);
        model.addCustom("draftpurpose", "sjjt");
        new SeasonalPolicyEdit().deleteData(model);
        assertNotNull(QueryServiceHelper.queryOne(SeasonalPolicyEdit.ENTITY, "id", null));
        model.addCustom("draftpurpose", "nssb");
        new SeasonalPolicyEdit().deleteData(model);
        assertNull(QueryServiceHelper.queryOne(SeasonalPolicyEdit.ENTITY, "id", null));
    }
}
