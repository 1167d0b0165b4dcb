/*
 * Tests RuleService against the in-memory store. Its lookups merge an org's private rules with
 * rules shared to it by a share plan, filtered by rule type, purpose, levy type and enable flag.
 * saveRule numbers a rule and writes a copy into the all-rule config entity in one transaction.
 * setUp makes two enabled orgs and a disabled one.
 */
package kd.taxc.tccit.business.rule;

import static kd.taxc.tccit.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.enums.RuleTypeNodeEnum;

class RuleServiceTest {

    private DynamicObject orgA;
    private DynamicObject orgB;
    private DynamicObject orgOff;

    @BeforeEach
    void setUp() {
        // Each test starts from an empty store, so counts of config rows are exact.
        MemoryStore.get().clear();
        orgA = org("甲", true);
        orgB = org("乙", true);
        orgOff = org("停", false);
    }

    /**
     * The extra pairs are set first, so org, name, ruletype and enable set afterwards win over
     * same-named values among them.
     */
    private DynamicObject rule(String entity, DynamicObject org, String name, boolean enable, Object... more) {
        DynamicObject rule = obj(entity, more);
        rule.set("org", org);
        rule.set("name", name);
        // Only orgA owns private rules; rules of orgB and orgOff are marked share so a plan can
        // hand them to orgA.
        rule.set("ruletype", org == orgA ? "private" : "share");
        rule.set("enable", enable);
        return save(rule);
    }

    @Test
    void orgGetsItsEnabledSharedAndPrivateRulesOfTheTypeAndFindsYearRulesByKeyword() {
        DynamicObject asset = saved("tpo_tccit_yearitem", "name", "固定资产折旧");
        DynamicObject p1 = rule("tccit_year_rule", orgA, "资产折旧", true, "type", "zcajust");
        DynamicObject p2 = rule("tccit_year_rule", orgA, "资产调整", false, "type", "zcajust", "item", asset);
        rule("tccit_year_rule", orgA, "收入折旧", true, "type", "income");
        DynamicObject s1 = rule("tccit_year_rule", orgB, "共享资产", true, "type", "zcajust");
        DynamicObject s2 = rule("tccit_year_rule", orgB, "停用共享", false, "type", "zcajust");
        sharePlan(orgA, s1, "assets", s2, "assets");

        List<DynamicObject> rules = RuleService.getSharingAndOrgRules(idsOf(orgA), RuleTypeEnum.ASSETS);
        // shared ids come first, then private ones; disabled rules of either kind are left out
        assertEquals(idsOf(s1, p1), ids(rules));

        // 折旧 finds p1 by its name and p2 through its item 固定资产折旧, disabled or not; 收入折旧 matches by
        // name but has type income.
        assertEquals(idsOf(p1, p2), ids(RuleService.getYearRule("折旧", id(orgA), "zcajust", "private")));
        // 调整 matches p2's own name only.
        assertEquals(idsOf(p2), ids(RuleService.getYearRule("调整", id(orgA), "zcajust", "private")));
        assertTrue(RuleService.getYearRule("无此", id(orgA), "zcajust", "private").isEmpty());
        // A null keyword applies no name filter, so both shared rules of orgB come back whatever
        // their enable flag.
        assertEquals(idsOf(s1, s2), ids(RuleService.getYearRule(null, id(orgB), "zcajust", "share")));
    }

    @Test
    void purposeLevyTypeDisabledAndAllBranchesOfTheOrgLookup() {
        String profits = "tccit_profits_rule";
        DynamicObject pr1 = rule(profits, orgA, "利润1", true, "rulepurpose", "nssb,sjjt", "levytype", "czzs");
        DynamicObject pr2 = rule(profits, orgA, "利润2", true, "rulepurpose", "nssb", "levytype", "hdzs");
        DynamicObject pr3 = rule(profits, orgA, "利润3", true, "rulepurpose", "sjjt", "levytype", "czzs");
        DynamicObject pr4 = rule(profits, orgA, "利润4", false, "rulepurpose", "nssb", "levytype", "czzs");
        DynamicObject ps1 = rule(profits, orgB, "共享1", true, "rulepurpose", "nssb", "levytype", "czzs");
        DynamicObject ps2 = rule(profits, orgB, "共享2", true, "rulepurpose", "nssb", "levytype", "hdzs");
        DynamicObject ps3 = rule(profits, orgOff, "停用组织", true, "rulepurpose", "nssb", "levytype", "czzs");
        DynamicObject other = rule("tccit_other_rule", orgA, "其他", true, "rulepurpose", "nssb");
        // orgOff is disabled, so ps3 sits in the plan but never comes back below.
        DynamicObject plan = sharePlan(orgA, ps1, "profits", ps2, "profits", ps3, "profits");

        // For purpose nssb, only ps1 and pr1 match: pr2 and ps2 are hdzs, pr3 lacks nssb, pr4 is
        // disabled and ps3's org is disabled, so the result matches levy type czzs.
        Map<RuleTypeEnum, List<DynamicObject>> czzs = RuleService.getSharingAndOrgRules(id(orgA), RuleTypeEnum.PROFITS, "nssb");
        assertEquals(idsOf(ps1, pr1), ids(czzs.get(RuleTypeEnum.PROFITS)));
        // Only PROFITS was asked, so the ALL entry holds the same rules.
        assertEquals(idsOf(ps1, pr1), ids(czzs.get(RuleTypeEnum.ALL)));
        // levy type "hdzs" picks the other shared and private rule
        assertEquals(idsOf(ps2, pr2), ids(RuleService.getSharingAndOrgRuleList(id(orgA), RuleTypeEnum.PROFITS, "nssb", "hdzs")));
        // including disabled rules adds pr4; excluding the plan drops the shared ones
        assertEquals(idsOf(ps1, pr1, pr4), ids(RuleService.getSharingAndOrgRules(id(orgA), null, RuleTypeEnum.PROFITS, true, "nssb", "czzs").get(RuleTypeEnum.PROFITS)));
        assertEquals(idsOf(pr1), ids(RuleService.getSharingAndOrgRules(id(orgA), id(plan), RuleTypeEnum.PROFITS, false, "nssb", "czzs").get(RuleTypeEnum.PROFITS)));
        // czzs asks four types, so the other rule comes under YJ_OTHER; hdzs asks only income and profits
        Map<RuleTypeEnum, List<DynamicObject>> all = RuleService.getAllSharingAndOrgRuleList(id(orgA), "nssb", "czzs");
        assertEquals(idsOf(other), ids(all.get(RuleTypeEnum.YJ_OTHER)));
        assertFalse(RuleService.getAllSharingAndOrgRuleList(id(orgA), "nssb", "hdzs").containsKey(RuleTypeEnum.YJ_OTHER));
        // ALL applies no purpose or levy filter: every enabled shared and private rule of every type
        Map<RuleTypeEnum, List<DynamicObject>> everything = RuleService.getSharingAndOrgRules(id(orgA), null, RuleTypeEnum.ALL, false, "nssb", "czzs");
        // Even without purpose or levy filters ps3 stays out because its org is disabled, while
        // pr3, sjjt only, now shows.
        assertEquals(idsOf(ps1, ps2, pr1, pr2, pr3), ids(everything.get(RuleTypeEnum.PROFITS)));
        // Five profits rules plus the other rule make 6.
        assertEquals(6, everything.get(RuleTypeEnum.ALL).size());
    }

    @Test
    void saveRuleNumbersTheRuleAndMirrorsItIntoTheConfigOrRollsBothBack() {
        DynamicObject rule = obj("tccit_year_rule", "org", orgA, "name", "资产规则", "type", "zcajust",
                "ruletype", "private", "enable", true);
        // saveRule hands back the object it got, now carrying a number made of the entity name
        // upper-cased, a dash and six digits.
        assertSame(rule, RuleService.saveRule(rule, "0"));
        String number = rule.getString("number");
        assertTrue(number.matches("TCCIT_YEAR_RULE-\\d{6}"), number);
        assertEquals(number, BusinessDataServiceHelper.loadSingle(rule.getPkValue(), "tccit_year_rule").getString("number"));
        // The config copy is loaded by the rule's own primary key; its group comes from
        // RuleTypeNodeEnum.ZCAJUST and its issystem equals the flag passed.
        DynamicObject config = config(rule);
        assertEquals(number, config.getString("number"));
        assertEquals("资产规则", config.getString("name"));
        assertEquals(RuleTypeNodeEnum.ZCAJUST.getGroupId().longValue(), config.getLong("group"));
        assertEquals("0", config.getString("issystem"));

        // a preferential rule without its item fails after the rule is saved: the new transaction
        // rolls the rule back, and the number stays on the object
        DynamicObject bad = obj("tccit_preferential_item", "org", orgA, "name", "坏规则");
        assertThrows(KDBizException.class, () -> RuleService.saveRule(bad, "0"));
        assertNotNull(bad.getString("number"));
        // Neither the failed rule nor a config row for it stays: only the first rule's row is
        // left.
        assertFalse(QueryServiceHelper.exists("tccit_preferential_item", bad.getPkValue()));
        assertEquals(1, QueryServiceHelper.query(RuleService.TCCIT_ALL_RULE_CONFIG, "id", new QFilter[0]).size());
    }

    @Test
    void saveRuleTakesTheDepreciationTypeAsItemAndUpdatesAnExistingCopy() {
        DynamicObject deprType = saved("tccit_depreciate_type", "name", "房屋");
        // For a depreciation rule the config's item is the depreciation type's id, with item type
        // tpo_yearitems_tree.
        DynamicObject depr = RuleService.saveRule(obj("tccit_depreciate_rule", "org", orgA, "name", "折旧", "depreciatetype", deprType), "1");
        DynamicObject c1 = config(depr);
        assertEquals(id(deprType), c1.getLong("item"));
        assertEquals("tpo_yearitems_tree", c1.getString("itemtype"));
        assertEquals(RuleTypeNodeEnum.DEPRECIATION.getGroupId().longValue(), c1.getLong("group"));

        // saving again renumbers the rule and updates its copy in place
        depr.set("name", "折旧改");
        RuleService.saveRule(depr, "1");
        DynamicObject again = config(depr);
        assertEquals("折旧改", again.getString("name"));
        assertEquals(depr.getString("number"), again.getString("number"));
        // c1 was loaded before the second save, so it still holds the old number.
        assertFalse(c1.getString("number").equals(again.getString("number")));
        // Two saves of one rule leave a single config row.
        assertEquals(1, QueryServiceHelper.query(RuleService.TCCIT_ALL_RULE_CONFIG, "id", new QFilter[0]).size());
    }

    /**
     * Loads a rule's config copy, which shares the rule's primary key.
     */
    private static DynamicObject config(DynamicObject rule) {
        return BusinessDataServiceHelper.loadSingle(rule.getPkValue(), RuleService.TCCIT_ALL_RULE_CONFIG);
    }
}
