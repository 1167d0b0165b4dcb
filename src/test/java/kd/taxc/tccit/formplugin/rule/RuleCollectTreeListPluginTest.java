/*
 * Checks the rule group tree lists for year, prepaid and book rules: the root each tree gets, the
 * rows and columns for a clicked node, and the org filter pickers. Other tests follow the list
 * operations — new, copy, hyperlink, allocating rules to share plans, downloading preset rules and
 * batch download — through the forms they open, the messages they show and the records they write.
 * A new RuleFixture per test creates the rules and supplies two orgs: orgA, the request's taxpayer
 * org, and orgB, which is not a taxpayer. Views open through ListShowParameter and are inspected
 * by their shown forms and their shown messages by kind.
 */
package kd.taxc.tccit.formplugin.rule;

import static kd.taxc.tccit.formplugin.rule.RuleFixture.grant;
import static kd.taxc.tccit.formplugin.rule.RuleFixture.id;
import static kd.taxc.tccit.formplugin.rule.RuleFixture.obj;
import static kd.taxc.tccit.formplugin.rule.RuleFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tccit.common.enums.RuleTypeNodeEnum;

class RuleCollectTreeListPluginTest {

    private RuleFixture f;

    @BeforeEach
    void setUp() {
        // Each test gets its own fixture, created before it runs.
        f = new RuleFixture();
    }

    /**
     * Sets orgid only when one is given, so null leaves the list with no org param.
     */
    private static ListView open(String billFormId, String orgid) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        if (orgid != null) {
            parameter.setCustomParam("orgid", orgid);
        }
        return (ListView) FormView.open(parameter);
    }

    /**
     * Primary keys of the listed rows, in display order.
     */
    private static List<Object> rows(ListView view) {
        return view.getListRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static List<String> columns(ListView view) {
        return view.getListColumns().stream().map(c -> c.getListFieldKey()).collect(Collectors.toList());
    }

    /**
     * Throws IndexOutOfBoundsException when nothing was shown, so it is called only after an
     * operation opened a form.
     */
    private static FormShowParameter lastShown(FormView view) {
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    /**
     * Builds the selection a lookup hands back on close: one row per object's primary key.
     */
    private static ListSelectedRowCollection chosen(DynamicObject... objects) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject object : objects) {
            rows.add(new ListSelectedRow(object.getPkValue()));
        }
        return rows;
    }

    /**
     * Tree node ids are the group ids as strings.
     */
    private static String node(RuleTypeNodeEnum group) {
        return String.valueOf(group.getGroupId());
    }

    @Test
    void treeListShowsTheGroupsUnderItsRootWithTheFilterAndColumnsOfEachNode() {
        DynamicObject r1 = f.rule("R1", RuleTypeNodeEnum.SRCB, f.orgA, "public", "1");
        DynamicObject r2 = f.rule("R2", RuleTypeNodeEnum.SAMESOLD, f.orgA, "public", "1");
        // R3 sits in PROFITS, a group absent from the year tree, so it never shows among the rows.
        f.rule("R3", RuleTypeNodeEnum.PROFITS, f.orgA, "public", "1");
        ListView view = open("tccit_year_rule_group", null);

        TreeNode root = view.getTreeModel().getRoot();
        assertEquals("年报申报项规则", root.getText());
        // The year root holds only SRCB and SAMESOLD, in that order.
        assertEquals(Arrays.asList(node(RuleTypeNodeEnum.SRCB), node(RuleTypeNodeEnum.SAMESOLD)),
                root.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        assertEquals(Boolean.FALSE, view.getVisible("flexpanel_treebtn"));
        assertEquals(Arrays.asList(id(r1), id(r2)), rows(view));
        // The spap column is hidden at the root and appears only once SAMESOLD is clicked.
        assertFalse(columns(view).contains("spap"));

        view.clickTreeNode(node(RuleTypeNodeEnum.SAMESOLD));
        assertEquals(Collections.singletonList(id(r2)), rows(view));
        assertTrue(columns(view).contains("spap"));
    }

    @Test
    void eachTreeListRootsItsOwnTreeAndNamesItsColumnsAndFilters() {
        DynamicObject profitA = f.rule("P1", RuleTypeNodeEnum.PROFITS, f.orgA, "public", "1");
        f.rule("P2", RuleTypeNodeEnum.PROFITS, f.orgB, "public", "1");
        // Opened with orgA as its org param, the prepaid list shows P1 but not orgB's P2.
        ListView yj = open("tccit_yj_rule_group", String.valueOf(id(f.orgA)));
        assertEquals("预缴申报项规则", yj.getTreeModel().getRoot().getText());
        assertEquals(Collections.singletonList(id(profitA)), rows(yj));
        // item.name is absent until the PROFITS node is clicked, and then it is captioned "项目选择".
        assertFalse(columns(yj).contains("item.name"));
        assertFalse(yj.getSchemeFilterColumns().stream().anyMatch(c -> "spap".equals(c.getFieldName())));
        yj.clickTreeNode(node(RuleTypeNodeEnum.PROFITS));
        assertEquals("项目选择", yj.getListColumns().stream().filter(c -> "item.name".equals(c.getListFieldKey()))
                .findFirst().get().getCaption().getLocaleValue());
        // the org picker of the filter panel offers only audited, usable taxpayer orgs
        assertEquals("[id in [" + id(f.orgA) + "]]", yj.clickFilterF7("org.id").toString());
        // The number picker adds no filter.
        assertTrue(yj.clickFilterF7("number").isEmpty());

        // The book tree needs this root, numbered bookconfig for the tccit app, and the
        // STANDINGBOOK node under it; its root then has exactly that one child.
        save(obj("tdm_rule_type_tree", "id", 1928970812489354240L, "parent", 0L, "appnumber", "tccit", "number", "bookconfig"));
        save(obj("tdm_rule_type_tree", "id", RuleTypeNodeEnum.STANDINGBOOK.getGroupId(), "parent", 1928970812489354240L, "name", "台账"));
        ListView book = open("tccit_book_rule_group", null);
        assertEquals("台账项目规则", book.getTreeModel().getRoot().getText());
        assertEquals(node(RuleTypeNodeEnum.STANDINGBOOK), book.getTreeModel().getRoot().getChildren().get(0).getId());
        assertEquals(1, book.getTreeModel().getRoot().getChildren().size());
    }

    @Test
    void newCopyAndLinkOpenTheCardOfTheRuleForm() {
        DynamicObject r1 = f.rule("R1", RuleTypeNodeEnum.SRCB, f.orgA, "private", "1");
        ListView view = open("tccit_year_rule_group", null);
        // A new rule needs a child group node, so at the root the operation only shows an error.
        view.invokeOperation("public");
        assertEquals(Collections.singletonList("请先选择规则分组子节点。"), view.getShown("error"));
        assertTrue(view.getShownForms().isEmpty());

        view.clickTreeNode(node(RuleTypeNodeEnum.SAMESOLD));
        // At SAMESOLD, a new rule opens tccit_year_rule in ADDNEW with type "dsale". With no org
        // filter set, the orgid is orgA's.
        view.invokeOperation("private");
        BaseShowParameter card = (BaseShowParameter) lastShown(view);
        assertEquals("tccit_year_rule", card.getFormId());
        assertEquals(OperationStatus.ADDNEW, card.getStatus());
        assertEquals("private", card.getCustomParam("ruletype"));
        assertEquals("dsale", card.getCustomParam("type"));
        assertEquals(node(RuleTypeNodeEnum.SAMESOLD), card.getCustomParam("groupId"));
        assertEquals(String.valueOf(id(f.orgA)), card.getCustomParam("orgid"));

        // Two rows are selected, one of them an id with no rule, so copy is refused with a tip and
        // opens nothing.
        view.selectRows(id(r1), 999L);
        view.invokeOperation("copy");
        assertEquals(Collections.singletonList("不支持批量复制，请重新选择数据。"), view.getShown("tip"));
        view.selectRows(id(r1));
        // One selected row opens its card as a copy: the same pk with iscopy TRUE, and the rule
        // type and org taken from the rule.
        view.invokeOperation("copy");
        BaseShowParameter copy = (BaseShowParameter) lastShown(view);
        assertEquals("tccit_year_rule", copy.getFormId());
        assertEquals(id(r1), copy.getPkId());
        assertEquals(Boolean.TRUE, copy.getCustomParam("iscopy"));
        assertEquals("private", copy.getCustomParam("ruletype"));
        assertEquals(String.valueOf(id(f.orgA)), copy.getCustomParam("orgid"));

        // The hyperlink opens the rule for editing with its own group SRCB, not the SAMESOLD node
        // still selected.
        view.clickHyperLink(id(r1), "number");
        BillShowParameter link = (BillShowParameter) lastShown(view);
        assertEquals("tccit_year_rule", link.getFormId());
        assertEquals(OperationStatus.EDIT, link.getStatus());
        assertEquals(node(RuleTypeNodeEnum.SRCB), link.getCustomParam("groupId"));
        // Three forms in all: the new card, the copy and the link; the refused operations opened
        // none.
        assertEquals(3, view.getShownForms().size());
    }

    @Test
    void aNewRuleTakesATaxpayerOrgOrNone() {
        ListView view = open("tccit_year_rule_group", null);
        view.clickTreeNode(node(RuleTypeNodeEnum.SRCB));
        // orgB is no taxpayer, so the new card falls back to orgA.
        view.setFilterValues("org.id", id(f.orgB));
        view.invokeOperation("public");
        // the chosen org is no taxpayer: the user's default org (the request's, a taxpayer) is taken
        assertEquals(String.valueOf(id(f.orgA)), lastShown(view).getCustomParam("orgid"));
        // With the request org set to orgB and the filter cleared, there is no taxpayer org left,
        // and orgid becomes "0".
        RequestContext.get().setOrgId(id(f.orgB));
        view.setFilterValues("org.id");
        view.invokeOperation("public");
        assertEquals("0", lastShown(view).getCustomParam("orgid"));
    }

    @Test
    void allocatingToSharePlansAppendsTheRulesOrNamesThoseAlreadyThere() {
        DynamicObject r1 = f.rule("R1", RuleTypeNodeEnum.SRCB, f.orgA, "public", "1");
        DynamicObject r2 = f.rule("R2", RuleTypeNodeEnum.SAMESOLD, f.orgA, "public", "1");
        DynamicObject p1 = obj("tccit_sbx_shareplan", "name", "方案一");
        // p1 already holds R2 before allocation.
        p1.getDynamicObjectCollection("ruleentity").addNew().set("rule", BusinessDataServiceHelper.loadSingle(id(r2), "tccit_all_rule_config"));
        save(p1);
        DynamicObject p2 = save(obj("tccit_sbx_shareplan", "name", "方案二"));
        ListView view = open("tccit_year_rule_group", null);
        view.selectRows(id(r1), id(r2));
        view.invokeOperation("allocationshareplan");

        ListShowParameter lookup = (ListShowParameter) lastShown(view);
        assertEquals("tccit_sbx_shareplan", lookup.getBillFormId());
        assertTrue(lookup.isLookUp());
        // The lookup lists only plans of the rules' create org with coderuletype GXNB, and it
        // carries the selected rule ids in order.
        assertEquals(Arrays.asList(id(r1), id(r2)), lookup.getCustomParam("ruleidarray"));
        assertEquals("[createorg = " + id(f.orgA) + " and (coderuletype = GXNB)]", lookup.getListFilterParameter().getQFilters().toString());

        // R2 is already in p1, so the message names it, there is no success message, and R2 is
        // added to neither plan. R1 is appended to both: after R2 in p1 and alone in p2.
        view.closeShownForm(lookup, chosen(p1, p2));
        assertEquals(Collections.singletonList("指定共享方案失败\n操作失败，规则名称为 规则R2 的规则, 已存在 方案一 共享方案中。\n"), view.getShown("message"));
        assertTrue(view.getShown("success").isEmpty());
        assertEquals(Arrays.asList(id(r2), id(r1)), ruleIds(p1));
        assertEquals(Collections.singletonList(id(r1)), ruleIds(p2));
        // The row added to p2 gets type "income".
        assertEquals("income", BusinessDataServiceHelper.loadSingle(id(p2), "tccit_sbx_shareplan")
                .getDynamicObjectCollection("ruleentity").get(0).getString("type"));
    }

    @Test
    void theSharePlanLookupOffersOnlyThePlansOfTheRulesOrg() {
        DynamicObject rule = f.rule("R1", RuleTypeNodeEnum.SRCB, f.orgA, "public", "1");
        DynamicObject own = save(obj("tccit_sbx_shareplan", "name", "甲方案", "createorg", f.orgA, "coderuletype", "GXNB"));
        save(obj("tccit_sbx_shareplan", "name", "乙方案", "createorg", f.orgB, "coderuletype", "GXNB"));
        ListView view = open("tccit_year_rule_group", null);
        view.selectRows(id(rule));
        view.invokeOperation("allocationshareplan");
        // Opening the lookup itself shows only orgA's plan, not orgB's.
        assertEquals(Collections.singletonList(own.getPkValue()), rows((ListView) FormView.open(lastShown(view))));
    }

    /**
     * Reloads the plan from the store, so it reads the saved rows in entry order.
     */
    private static List<Long> ruleIds(DynamicObject plan) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(plan.getPkValue(), "tccit_sbx_shareplan").getDynamicObjectCollection("ruleentity")) {
            ids.add(row.getLong("rule"));
        }
        return ids;
    }

    @Test
    void allocationRefusesDisabledMixedOrgAndPrivateRulesInThatOrder() {
        DynamicObject enabled = f.rule("R1", RuleTypeNodeEnum.SRCB, f.orgA, "public", "1");
        DynamicObject disabled = f.rule("R2", RuleTypeNodeEnum.SRCB, f.orgB, "public", "0");
        DynamicObject otherOrg = f.rule("R3", RuleTypeNodeEnum.SRCB, f.orgB, "public", "1");
        DynamicObject own = f.rule("R4", RuleTypeNodeEnum.SRCB, f.orgA, "private", "1");
        ListView view = open("tccit_year_rule_group", null);
        // Each pass pairs the enabled rule with one other. The disabled rule also belongs to orgB,
        // yet it draws the disabled error, so that check comes before the org check; the private
        // rule shares orgA and so fails only as private.
        for (DynamicObject other : new DynamicObject[]{disabled, otherOrg, own}) {
            view.selectRows(id(enabled), id(other));
            view.invokeOperation("allocationshareplan");
        }
        assertEquals(Arrays.asList("规则为禁用状态，请先启用再指定共享方案。", "请选择同一创建组织的可分配规则进行操作。",
                "自用规则不能指定共享方案，请重新选择。"), view.getShown("error"));
        // No lookup opens for any refused selection.
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void downloadingPresetRulesChecksTheFilterAndCopiesTheChosenRulesToTheOrg() {
        ListView view = open("tccit_year_rule_group", null);
        // Three refusals in turn: no org filter; orgA but no rule type; then orgB with a type,
        // whose taxpayer card fails.
        view.invokeOperation("downloadrule");
        view.setFilterValues("org.id", id(f.orgA));
        view.invokeOperation("downloadrule");
        view.setFilterValues("org.id", id(f.orgB));
        view.setFilterValues("ruletype", "public");
        view.invokeOperation("downloadrule");
        assertEquals(Arrays.asList("过滤条件中请选中单个创建组织。", "请选择过滤条件中的规则类型。",
                "当前税务组织的纳税主体信息未审核或使用状态为不可用，无法执行当前操作。"), view.getShown("tip"));
        assertTrue(view.getShownForms().isEmpty());

        // The rule type filter "public" is still set, so orgA now passes and the tpo_rule lookup
        // opens with the org, the type and the year root.
        view.setFilterValues("org.id", id(f.orgA));
        view.invokeOperation("downloadrule");
        ListShowParameter lookup = (ListShowParameter) lastShown(view);
        assertEquals("tpo_rule", lookup.getBillFormId());
        assertEquals(String.valueOf(id(f.orgA)), lookup.getCustomParam("org"));
        assertEquals("public", lookup.getCustomParam("ruleType"));
        assertEquals(Collections.singletonList(RuleFixture.YEAR_ROOT), lookup.getCustomParam("parent"));

        DynamicObject preset = save(obj("tpo_rule", "number", "PR1", "name", "预置一", "formid", "tccit_year_rule", "type", "income"));
        // Choosing PR1 downloads one rule and skips none. The copy lands in orgA as a public rule
        // in the SRCB group.
        view.closeShownForm(lookup, chosen(preset));
        assertEquals(Collections.singletonList("已下载 1 条预置规则，已存在而跳过 0 条。"), view.getShown("message"));
        DynamicObject mirrored = QueryServiceHelper.queryOne("tccit_all_rule_config", "org,ruletype,group,enable",
                new QFilter[]{new QFilter("number", "=", "PR1")});
        assertEquals(id(f.orgA), mirrored.getLong("org"));
        assertEquals("public", mirrored.getString("ruletype"));
        assertEquals((long) RuleTypeNodeEnum.SRCB.getGroupId(), mirrored.getLong("group"));
    }

    @Test
    void batchDownloadNeedsTheViewPermissionOfPresetRules() {
        ListView view = open("tccit_year_rule_group", null);
        // With no view permission on preset rules, the operation shows an error and opens nothing.
        view.invokeOperation("batchdownloadrule");
        assertEquals(Collections.singletonList("当前用户无预置规则的“查看”权限，请联系管理员。"), view.getShown("error"));
        assertTrue(view.getShownForms().isEmpty());

        // Grants this permission item on tpo_rule for orgA; the same operation then opens the
        // list.
        grant("tpo_rule", "47150e89000000ac", id(f.orgA));
        view.invokeOperation("batchdownloadrule");
        ListShowParameter list = (ListShowParameter) lastShown(view);
        assertEquals("tpo_rule", list.getBillFormId());
        // The list opens without a filter panel, with the org as a long and the year root as its
        // parent.
        assertFalse(list.isShowFilter());
        assertEquals("batchdownloadrule", list.getCustomParam("operateType"));
        assertEquals(id(f.orgA), (long) list.getCustomParam("org"));
        assertEquals(Collections.singletonList(RuleFixture.YEAR_ROOT), list.getCustomParam("parent"));
    }
}
