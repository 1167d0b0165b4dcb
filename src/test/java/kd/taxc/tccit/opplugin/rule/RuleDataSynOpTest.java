/*
 * Checks that saving, enabling and disabling a rule on any of its forms is mirrored into the
 * combined rule config. The mirror row shares the rule's pk and sits under the group of the form
 * that saved it, with the item and item type. It also checks that editing, enabling and disabling
 * need the matching permission item on the group entity, granted in the right org or in org 0. The
 * first save of a new rule goes through without a grant, while changes to a stored rule do not.
 */
package kd.taxc.tccit.opplugin.rule;

import static kd.taxc.tccit.formplugin.rule.RuleFixture.grant;
import static kd.taxc.tccit.formplugin.rule.RuleFixture.id;
import static kd.taxc.tccit.formplugin.rule.RuleFixture.obj;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.tccit.common.enums.RuleTypeNodeEnum;
import kd.taxc.tccit.formplugin.rule.RuleFixture;

class RuleDataSynOpTest {

    /**
     * Permission entity for profit rules; refusal messages name its caption.
     */
    private static final String YJ_GROUP = "tccit_yj_rule_group";
    private RuleFixture f;

    @BeforeEach
    void setUp() {
        f = new RuleFixture();
    }

    /**
     * Saves through the card so the form and operation plugins run, then returns the id the save
     * gave the data entity.
     */
    private long newProfitsRule() {
        FormView card = FormView.open("tccit_profits_rule", null, null);
        card.getModel().setValue("number", "P1");
        card.getModel().setValue("name", "利润规则");
        card.getModel().setValue("org", id(f.orgA));
        card.getModel().setValue("ruletype", "public");
        card.getModel().setValue("enable", "1");
        assertTrue(card.invokeOperation("save").isSuccess());
        return id(card.getModel().getDataEntity());
    }

    /**
     * The mirror row is loaded by the rule's own id, since both rows share a primary key.
     */
    private static DynamicObject mirror(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "tccit_all_rule_config");
    }

    @Test
    void savingARuleMirrorsItIntoTheCollectionAndAnEditNeedsTheModifyPermission() {
        long id = newProfitsRule();
        DynamicObject mirrored = mirror(id);
        // The mirror takes the profits group, the year-items tree as item type, a non-system flag
        // and the rule's org.
        assertEquals((long) RuleTypeNodeEnum.PROFITS.getGroupId(), mirrored.getLong("group"));
        assertEquals("tpo_yearitems_tree", mirrored.getString("itemtype"));
        assertEquals("0", mirrored.getString("issystem"));
        assertEquals(id(f.orgA), mirrored.getLong("org"));

        // Without the modify permission the edit is refused and the mirror keeps the old name, so
        // a refused save is not mirrored.
        FormView edit = FormView.open("tccit_profits_rule", null, id);
        edit.getModel().setValue("name", "改名");
        assertFalse(edit.invokeOperation("save").isSuccess());
        assertEquals(Collections.singletonList("无“预缴申报项规则配置”的“修改”权限，请联系管理员。"), edit.getShown("operationResult"));
        assertEquals("利润规则", mirror(id).getString("name"));

        // Once the grant is added, the same open view saves again, and the new name reaches the
        // mirror.
        grant(YJ_GROUP, "4715a0df000000ac", id(f.orgA));
        assertTrue(edit.invokeOperation("save").isSuccess());
        assertEquals("改名", mirror(id).getString("name"));
    }

    @Test
    void renumberingAnExistingRuleStillNeedsTheModifyPermissionAndABatchSaveMirrorsEveryRule() {
        long id = newProfitsRule();
        FormView edit = FormView.open("tccit_profits_rule", null, id);
        // A new number on a stored rule counts as an edit and needs the same permission.
        edit.getModel().setValue("number", "P2");
        assertFalse(edit.invokeOperation("save").isSuccess());
        assertEquals("P1", BusinessDataServiceHelper.loadSingle(id, "tccit_profits_rule").getString("number"));

        DynamicObject first = obj("tccit_year_rule", "number", "Y1", "type", "dsale");
        DynamicObject second = obj("tccit_year_rule", "number", "Y2", "type", "dsale");
        // In a batch save each rule gets its own mirror; the second is checked to show that more
        // than the first is handled.
        OperationServiceHelper.executeOperate("save", "tccit_year_rule", new DynamicObject[]{first, second});
        assertEquals("Y2", mirror(id(second)).getString("number"));
    }

    @Test
    void disablingAndEnablingMirrorBetweenTheRuleFormAndTheCollection() {
        long id = newProfitsRule();
        FormView edit = FormView.open("tccit_profits_rule", null, id);
        // Disabling needs its own permission item, separate from modify.
        assertFalse(edit.invokeOperation("disable").isSuccess());
        assertEquals(Collections.singletonList("无“预缴申报项规则配置”的“禁用”权限，请联系管理员。"), edit.getShown("operationResult"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(id, "tccit_profits_rule").getString("enable"));

        grant(YJ_GROUP, "47160c2b000000ac", id(f.orgA));
        assertTrue(edit.invokeOperation("disable").isSuccess());
        assertEquals("0", BusinessDataServiceHelper.loadSingle(id, "tccit_profits_rule").getString("enable"));
        assertEquals("0", mirror(id).getString("enable"));

        // Enabling from the group list updates both the mirror and the rule form's own enable
        // flag.
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(YJ_GROUP);
        ListView view = (ListView) FormView.open(list);
        view.selectRows(id);
        assertTrue(view.invokeOperation("enable").isSuccess());
        assertEquals("1", mirror(id).getString("enable"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(id, "tccit_profits_rule").getString("enable"));
    }

    @Test
    void eachRuleFormMirrorsIntoItsGroupWithItsItem() {
        // The year rule goes under the deemed-sales group. The preferential item's mirror takes
        // its item from itemchoicename. The standing-book rule's item type comes from its form,
        // not from the tree of the object it references.
        DynamicObject item = RuleFixture.save(obj("tpo_discount_tree", "number", "D1"));
        DynamicObject yearRule = obj("tccit_year_rule", "number", "Y1", "type", "dsale");
        DynamicObject preferential = obj("tccit_preferential_item", "number", "F1", "itemchoicename", item);
        DynamicObject book = obj("tccit_standbook_rule_item", "number", "B1", "standingbooks", item);
        OperationServiceHelper.executeOperate("save", "tccit_year_rule", new DynamicObject[]{yearRule});
        OperationServiceHelper.executeOperate("save", "tccit_preferential_item", new DynamicObject[]{preferential});
        OperationServiceHelper.executeOperate("save", "tccit_standbook_rule_item", new DynamicObject[]{book});

        assertEquals((long) RuleTypeNodeEnum.SAMESOLD.getGroupId(), mirror(id(yearRule)).getLong("group"));
        assertEquals((long) RuleTypeNodeEnum.PREFERENTIAL.getGroupId(), mirror(id(preferential)).getLong("group"));
        assertEquals(id(item), mirror(id(preferential)).getLong("item"));
        assertEquals("tpo_discount_tree", mirror(id(preferential)).getString("itemtype"));
        assertEquals((long) RuleTypeNodeEnum.STANDINGBOOK.getGroupId(), mirror(id(book)).getLong("group"));
        assertEquals("tpo_standingbook_tree", mirror(id(book)).getString("itemtype"));
    }

    @Test
    void aPermissionCountsInTheRequestOrgOrInAllOrgs() {
        DynamicObject rule = obj("tccit_year_rule", "number", "Y1", "type", "income", "enable", "0");
        OperationServiceHelper.executeOperate("save", "tccit_year_rule", new DynamicObject[]{rule});
        // A grant in org B does not allow enabling; the same grant at org 0 does.
        grant("tccit_year_rule_group", "4730fc5d000000ac", id(f.orgB));
        assertEquals("无“年报申报项规则配置”的“启用”权限，请联系管理员。", OperationServiceHelper
                .executeOperate("enable", "tccit_year_rule", new Object[]{id(rule)}).getAllErrorInfo().get(0).getMessage());
        grant("tccit_year_rule_group", "4730fc5d000000ac", 0L);
        assertTrue(OperationServiceHelper.executeOperate("enable", "tccit_year_rule", new Object[]{id(rule)}).isSuccess());
        assertEquals("1", mirror(id(rule)).getString("enable"));

        // Disabling the standing-book rule checks the standing-book permission, so the year-rule
        // grant does not cover it.
        DynamicObject book = obj("tccit_standbook_rule_item", "number", "B1", "standingbooks", rule);
        OperationServiceHelper.executeOperate("save", "tccit_standbook_rule_item", new DynamicObject[]{book});
        assertEquals("无“台账项目规则配置”的“禁用”权限，请联系管理员。", OperationServiceHelper
                .executeOperate("disable", "tccit_standbook_rule_item", new Object[]{id(book)}).getAllErrorInfo().get(0).getMessage());
    }
}
