/*
 * Tests RuleQueryService's rule tree on seeded data. setUp saves year items and a discount item,
 * links child ids to them through tccit_rule_nbchild rows, and saves year rules for two orgs plus
 * a share plan. getNodeList labels each item with the rule count of its children, getChildList
 * lists child ids by type, and getrules fetches the rules behind given child ids.
 */
package kd.taxc.tccit.business.rule;

import static kd.taxc.tccit.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.MemoryStore;

class RuleQueryServiceTest {

    private DynamicObject orgA;
    private DynamicObject income;
    private DynamicObject period;
    private DynamicObject discount;

    /**
     * Year items: 营业收入 (children 501, 502), 营业成本 (none), 期间费用 (503), and an unlisted "tax" item;
     * discount item 免税收入 (504). Rules: orgA's own on 501 (enabled), 502 (disabled) and 504; orgB's on 501
     * (not shared), on 503 shared with orgA as "remperiod", and on 503 shared as "profits" (not a year type).
     */
    @BeforeEach
    void setUp() {
        // Clearing the store first keeps rows of other tests out of the counts asserted below.
        MemoryStore.get().clear();
        orgA = org("甲", true);
        DynamicObject orgB = org("乙", true);
        DynamicObject items = obj("tpo_tccit_yearitems", "name", "年度项目");
        income = item(items, "营业收入", "income", "02");
        item(items, "营业成本", "income", "01");
        period = item(items, "期间费用", "period", "03");
        item(items, "税额", "tax", "04");
        save(items);
        DynamicObject discounts = obj("tpo_discount_items", "name", "优惠项目");
        discount = item(discounts, "免税收入", "ssyh", "05");
        discount.set("description", "x"); // the discount tree reads its count column from description
        save(discounts);
        child(income, 501L, "income");
        child(income, 502L, "income");
        child(period, 503L, "period");
        child(discount, 504L, "ssyh");
        // Rows with entryid 0 list every child id under the root; 501 to 503 are typed income and
        // 504 ssyh, the types getChildList("0", type) filters on.
        for (long c = 501L; c <= 503L; c++) {
            child(null, c, "income");
        }
        child(null, 504L, "ssyh");
        rule(orgA, 501L, true);
        rule(orgA, 502L, false);
        rule(orgA, 504L, true);
        rule(orgB, 501L, true);
        sharePlan(orgA, rule(orgB, 503L, true), "remperiod", rule(orgB, 503L, true), "profits");
    }

    private static DynamicObject item(DynamicObject items, String name, String typecopy, String number) {
        DynamicObject row = items.getDynamicObjectCollection("subtable").addNew();
        row.set("projname", name);
        // Parent "0" makes each item a top-level node, as the node test expects.
        row.set("parentid", "0");
        row.set("typecopy", typecopy);
        row.set("projnumber", number);
        row.set("costcollect", "x");
        return row;
    }

    private static void child(DynamicObject node, long childId, String type) {
        // A null node is stored as entryid 0, the root id that getChildList("0", ...) reads.
        saved("tccit_rule_nbchild", "entryid", node == null ? 0L : node.getPkValue(), "childid", childId, "type", type);
    }

    private static DynamicObject rule(DynamicObject org, long item, boolean enable) {
        return saved("tccit_year_rule", "org", org, "ruletype", "private", "item", item, "enable", enable, "name", "规则" + item);
    }

    private static List<String> texts(List<TreeNode> nodes) {
        List<String> texts = new ArrayList<>();
        for (TreeNode n : nodes) {
            texts.add(n.getText());
        }
        return texts;
    }

    @Test
    void nodeListShowsEachItemWithTheEnabledRuleCountOfItsChildrenAndTheTotal() {
        List<TreeNode> nodes = RuleQueryService.getNodeList(orgA, false);
        // 营业收入 counts 1 since its 502 rule is disabled and orgB's unshared 501 rule is not orgA's;
        // 期间费用 counts the rule shared as remperiod; 税额 is absent; the total is 0 + 1 + 1 + 1 = 3,
        // and the expected order follows item numbers 01, 02, 03, then the discount item.
        assertEquals(Arrays.asList("营业成本(0)", "营业收入(1)", "期间费用(1)", "免税收入(1)", "全部(3)"), texts(nodes));
        // Node ids are the item rows' primary keys as text, items hang under parent "0", and the
        // total node itself has id "0".
        assertEquals(String.valueOf(income.getPkValue()), nodes.get(1).getId());
        assertEquals("0", nodes.get(1).getParentid());
        assertEquals("0", nodes.get(4).getId());
    }

    @Test
    void disabledRulesCountWhenShownAndChildListsFilterByType() {
        // the disabled rule on 502 now counts for 营业收入 and for the total
        assertEquals(Arrays.asList("营业成本(0)", "营业收入(2)", "期间费用(1)", "免税收入(1)", "全部(4)"),
                texts(RuleQueryService.getNodeList(orgA, true)));
        assertEquals(Arrays.asList(501L, 502L, 503L, 504L), RuleQueryService.getChildList("0", null));
        assertEquals(Arrays.asList(504L), RuleQueryService.getChildList("0", "ssyh"));
        assertEquals(Arrays.asList(501L, 502L, 503L), RuleQueryService.getChildList("0", "income"));
        // the rules behind a child list: own and shared, per item; none without an org
        assertEquals(Arrays.asList(501L, 503L), itemsOf(RuleQueryService.getrules(Arrays.asList(501L, 503L), orgA, false)));
        // Without an org nothing comes back, even with disabled rules included.
        assertTrue(RuleQueryService.getrules(Arrays.asList(501L, 503L), null, true).isEmpty());
    }

    private static List<Long> itemsOf(List<DynamicObject> rules) {
        List<Long> items = new ArrayList<>();
        for (DynamicObject r : rules) {
            items.add(r.getLong("item"));
        }
        return items;
    }
}
