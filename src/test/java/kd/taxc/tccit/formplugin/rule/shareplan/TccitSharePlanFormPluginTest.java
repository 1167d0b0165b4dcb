/*
 * Tests the share plan card "tccit_sbx_shareplan_form" opened with shareMeType "hj". A plan entry
 * grid lists the stored plans, and the fields below it edit the selected plan. setUp points org
 * A's card at org A as its tax org, grants the user the form's permission item on org A, and makes
 * two public, enabled rules of org A in two different year groups. The tests cover adding,
 * switching, saving, the order in which save refuses, close confirmation and the filters of the
 * rule and org pickers. The static plan helper is also used by the list test.
 */
package kd.taxc.tccit.formplugin.rule.shareplan;

import static kd.taxc.tccit.formplugin.rule.RuleFixture.grant;
import static kd.taxc.tccit.formplugin.rule.RuleFixture.id;
import static kd.taxc.tccit.formplugin.rule.RuleFixture.obj;
import static kd.taxc.tccit.formplugin.rule.RuleFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.taxc.tccit.common.enums.RuleTypeNodeEnum;
import kd.taxc.tccit.formplugin.rule.RuleFixture;

class TccitSharePlanFormPluginTest {

    private RuleFixture f;
    private DynamicObject r1;
    private DynamicObject r2;

    @BeforeEach
    void setUp() {
        f = new RuleFixture();
        // Loading with an empty filter finds the one card the fixture saved, which belongs to org
        // A.
        DynamicObject card = BusinessDataServiceHelper.load("tctb_tax_main", "id", new QFilter[0])[0];
        card.set("taxorg", f.orgA);
        save(card);
        grant("tccit_sbx_shareplan_form", "47150e89000000ac", id(f.orgA));
        // r1 is in the SRCB group and r2 in SAMESOLD; the card gives a SAMESOLD rule the type
        // "dsale", as the first test shows.
        r1 = f.rule("R1", RuleTypeNodeEnum.SRCB, f.orgA, "public", "1");
        r2 = f.rule("R2", RuleTypeNodeEnum.SAMESOLD, f.orgA, "public", "1");
    }

    /** A stored year-rule share plan of the org, shared with it, holding the rules. */
    static DynamicObject plan(DynamicObject org, String name, DynamicObject... rules) {
        // Each rule row gets the type "income" whatever its group, and the only shared org is the
        // create org itself; status "C" and enable "1" make it a stored, enabled plan.
        DynamicObject plan = obj("tccit_sbx_shareplan", "number", "P-" + name, "name", new OrmLocaleValue(name),
                "createorg", org, "coderuletype", "GXNB", "autoshar", "0", "status", "C", "enable", "1");
        for (DynamicObject rule : rules) {
            DynamicObject ruleRow = plan.getDynamicObjectCollection("ruleentity").addNew();
            ruleRow.set("rule", rule);
            ruleRow.set("type", "income");
        }
        plan.getDynamicObjectCollection("orgentity").addNew().set("org", org);
        return save(plan);
    }

    /**
     * No plan id is passed, so the card opens on the first stored plan.
     */
    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tccit_sbx_shareplan_form");
        parameter.setCustomParam("shareMeType", "hj");
        return FormView.open(parameter);
    }

    /**
     * String.valueOf turns the locale value into plain text for comparison; a null name would come
     * back as "null".
     */
    private static String name(IDataModel model) {
        return String.valueOf(model.getValue("name"));
    }

    private static List<Object> ruleIds(DynamicObjectCollection rows) {
        return rows.stream().map(r -> DynamicObject.pkOf(r.get("rule"))).collect(Collectors.toList());
    }

    /**
     * Returns null when nothing of that kind was shown, and otherwise the latest message, because
     * earlier messages stay in the list.
     */
    private static String last(FormView view, String kind) {
        List<String> shown = view.getShown(kind);
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    @Test
    void cardListsPlansAddsSwitchesAndDropsOrgs() {
        plan(f.orgA, "方案一", r1);
        FormView view = open();
        IDataModel model = view.getModel();
        // One stored plan gives one grid row; the create org of a stored plan is locked.
        assertEquals(1, model.getEntryRowCount("planentity"));
        assertEquals("方案一", name(model));
        assertEquals(Boolean.FALSE, view.getEnable("createorg"));

        // a new plan: numbered by the code rule, created by the user's first taxpayer org, createorg editable
        view.invokeOperation("planadd");
        assertEquals(2, model.getEntryRowCount("planentity"));
        assertTrue(String.valueOf(model.getValue("number")).startsWith("TCCIT_SBX_SHAREPLAN-"));
        assertEquals(id(f.orgA), ((DynamicObject) model.getValue("createorg")).getLong("id"));
        assertEquals("GXNB", model.getValue("coderuletype"));
        assertEquals(Boolean.TRUE, view.getEnable("createorg"));

        // a rule takes the type of its group; changing the create org asks, and yes clears rules and orgs
        model.setValue("rule", id(r2), model.createNewEntryRow("ruleentity"));
        assertEquals("dsale", model.getValue("type", 0));
        model.setValue("org", id(f.orgA), model.createNewEntryRow("orgentity"));
        // With a rule row and an org row present, changing the create org asks first; answering
        // yes keeps the rows but empties their rule and org values.
        model.setValue("createorg", id(f.orgB));
        assertTrue(last(view, "confirm").startsWith("修改创建组织将清空共享规则及共享组织"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, model.getEntryEntity("ruleentity").size());
        assertNull(model.getEntryEntity("ruleentity").get(0).get("rule"));
        assertNull(model.getEntryEntity("orgentity").get(0).get("org"));

        // filled in and saved
        model.setValue("createorg", id(f.orgA));
        model.setValue("name", new OrmLocaleValue("方案二"));
        model.setValue("rule", id(r2), 0);
        model.setValue("org", id(f.orgA), 0);
        // Saving stores the plan under its new name, puts the stored id into the model and locks
        // the create org again.
        view.invokeOperation("save");
        DynamicObject stored = QueryServiceHelper.queryOne("tccit_sbx_shareplan", "id,createorg,coderuletype",
                new QFilter[]{new QFilter("name", "=", "方案二")});
        assertEquals(id(f.orgA), stored.getLong("createorg"));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(stored.getLong("id"), "tccit_sbx_shareplan");
        assertEquals(Arrays.asList(r2.getPkValue()), ruleIds(saved.getDynamicObjectCollection("ruleentity")));
        assertEquals("dsale", saved.getDynamicObjectCollection("ruleentity").get(0).getString("type"));
        assertEquals(stored.getLong("id"), model.getValue("id"));
        assertEquals(Boolean.FALSE, view.getEnable("createorg"));

        // an unsaved change asks before switching cards; yes reloads the plan left and shows the other
        model.setValue("name", new OrmLocaleValue("改过的名称"));
        view.<EntryGrid>getControl("planentity").clickRow(0);
        assertTrue(last(view, "confirm").startsWith("当前共享方案有未保存的修改"));
        assertEquals("改过的名称", name(model));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("方案二", String.valueOf(model.getEntryEntity("planentity").get(1).get("carname")));
        assertEquals("方案一", name(model));

        // removing a shared org asks first, naming it; yes removes the row
        view.<EntryGrid>getControl("orgentity").selectRows(0);
        view.invokeOperation("deleteorg");
        assertEquals("是否将“甲公司”从“方案一”方案的共享范围中剔除？", last(view, "confirm"));
        assertEquals(1, model.getEntryEntity("orgentity").size());
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(0, model.getEntryEntity("orgentity").size());
    }

    @Test
    void saveRefusesInOrderDuplicateNamesUnusableOrgsAndPlansWithoutOrgsOrRules() {
        plan(f.orgA, "方案一", r1);
        FormView view = open();
        IDataModel model = view.getModel();
        view.invokeOperation("planadd");
        model.setValue("name", new OrmLocaleValue("方案一"));
        // The new plan's name matches a stored plan of the same create org, so save is refused for
        // a duplicate name.
        view.invokeOperation("save");
        assertEquals("方案名称（方案一）重复，请设置不同的方案名称。", last(view, "error"));
        // the same name under another create org is no duplicate, but that org has no usable tax main card
        model.setValue("createorg", id(f.orgB));
        assertTrue(view.getShown("confirm").isEmpty());
        view.invokeOperation("save");
        assertEquals("当前税务组织未审核或不可用，无法执行当前操作。", last(view, "error"));
        model.setValue("createorg", id(f.orgA));
        model.setValue("name", new OrmLocaleValue("方案二"));
        // With a usable org and a fresh name, the next refusal is the empty shared org list.
        view.invokeOperation("save");
        assertEquals("方案（方案二）配置有误，被共享组织为空，请至少选择一个被共享组织。", last(view, "error"));
        model.setValue("org", id(f.orgA), model.createNewEntryRow("orgentity"));
        // A rule row with no rule still counts as no rules, so save is refused again.
        model.createNewEntryRow("ruleentity");
        view.invokeOperation("save");
        assertEquals("方案（方案二）配置有误，共享规则为空，请至少选择一条共享规则。", last(view, "error"));
        // After all four refusals the store still holds only the one plan saved at the start.
        assertEquals(1, QueryServiceHelper.query("tccit_sbx_shareplan", "id", new QFilter[0]).size());
    }

    @Test
    void savingAPlanWithoutACreateOrgShowsAMessage() {
        FormView view = open();
        view.invokeOperation("planadd");
        // With no create org, save reports the empty shared org list.
        view.getModel().setValue("createorg", null);
        view.invokeOperation("save");
        assertTrue(last(view, "error").endsWith("被共享组织为空，请至少选择一个被共享组织。"));
    }

    @Test
    void answeringNoKeepsTheCreateOrgAndClosingAsksOnlyWhenSomethingIsUnsaved() {
        plan(f.orgA, "方案一", r1);
        FormView untouched = open();
        // A card opened and left untouched closes without asking.
        untouched.clickItem("toolbarap", "bar_close");
        assertTrue(untouched.isClosed());

        FormView view = open();
        IDataModel model = view.getModel();
        view.invokeOperation("planadd");
        model.setValue("rule", id(r1), model.createNewEntryRow("ruleentity"));
        model.setValue("createorg", id(f.orgB));
        // Answering no restores org A as create org and keeps the rule row.
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(id(f.orgA), ((DynamicObject) model.getValue("createorg")).getLong("id"));
        assertEquals(Arrays.asList(r1.getPkValue()), ruleIds(model.getEntryEntity("ruleentity")));

        // The new plan is unsaved, so the close click returns false and asks first; yes closes the
        // card.
        assertFalse(view.clickItem("toolbarap", "bar_close"));
        assertTrue(last(view, "confirm").endsWith("新增共享方案均未保存。"));
        assertFalse(view.isClosed());
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(view.isClosed());
    }

    /** The ids of the entity's rows that the picker shown would list. */
    private static List<Object> offered(ListShowParameter picker, String entity) {
        // Runs the picker's own list filters as a query ordered by id, giving the rows the picker
        // would list in id order.
        return QueryServiceHelper.query(entity, "id", picker.getListFilterParameter().getQFilters().toArray(new QFilter[0]), "id")
                .stream().map(r -> r.get("id")).collect(Collectors.toList());
    }

    @Test
    void pickersOfferTheCreateOrgsEnabledPublicRulesOfTheShareTypeAndTheTaxOrgsUnderIt() {
        // R3 is private, R4 disabled, R5 belongs to org B and R6 sits in the prepay group, so of
        // org A's rules only r1 and r2 pass the rule filter.
        f.rule("R3", RuleTypeNodeEnum.SRCB, f.orgA, "private", "1");
        f.rule("R4", RuleTypeNodeEnum.SRCB, f.orgA, "public", "0");
        f.rule("R5", RuleTypeNodeEnum.SRCB, f.orgB, "public", "1");
        f.rule("R6", RuleTypeNodeEnum.PROFITS, f.orgA, "public", "1");
        // The branch A1 under org A has a usable card and is offered. A2 is under org A but has no
        // card, and org B is not under org A, so neither is offered.
        DynamicObject branch = save(obj("bos_org", "number", "A1", "name", "甲分公司", "parent", f.orgA));
        save(obj("tctb_tax_main", "orgid", branch.getPkValue(), "billstatus", "C", "enable", "1"));
        save(obj("bos_org", "number", "A2", "name", "甲分公司二", "parent", f.orgA));
        FormView view = open();
        view.invokeOperation("planadd");
        assertEquals(Arrays.asList(r1.getPkValue(), r2.getPkValue()), offered(view.clickF7("rule", 0), "tccit_all_rule_config"));
        assertEquals(Arrays.asList(f.orgA.getPkValue(), branch.getPkValue()), offered(view.clickF7("org", 0), "bos_org"));

        // Without a create org the rule F7 opens nothing and shows an error.
        view.getModel().setValue("createorg", null);
        assertNull(view.clickF7("rule", 0));
        assertEquals("请先选择创建组织。", last(view, "error"));
    }
}
