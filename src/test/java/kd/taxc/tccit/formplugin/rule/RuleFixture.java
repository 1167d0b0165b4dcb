/*
 * Builds the in-memory data that the rule tests share, and the helpers that tests use to add more.
 * The constructor clears the store and saves a five-node rule type tree under two roots. It then
 * saves two orgs, gives only org A a usable tax main card and a taxpayer tax-org record, and makes
 * the current user USER working in org A. obj builds an entity from alternating name and value
 * pairs, and save stores an object and returns it, so the two calls nest. rule and grant add
 * per-test rows, and rule needs the constructor to have run first because it loads its group node
 * from the stored tree.
 */
package kd.taxc.tccit.formplugin.rule;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tccit.common.enums.RuleTypeNodeEnum;

/** The data the rule tests share: the rule type tree, two orgs (only A is a taxpayer with a usable card), the user. */
public class RuleFixture {

    /**
     * Set as the current user in the constructor, and written into every grant row, so the grants
     * belong to the user the forms run as.
     */
    public static final long USER = 7L;
    /**
     * YEAR_ROOT is the parent of the SRCB and SAMESOLD groups and YJ_ROOT the parent of PROFITS;
     * the tests count on SRCB and SAMESOLD being under the year root, not only on the ids' values.
     */
    public static final long YEAR_ROOT = 1928960532803898368L;
    public static final long YJ_ROOT = 1928967977332788224L;

    /**
     * orgA gets a card, a category row and a taxpayer record; orgB gets none, so tests use it for
     * refusals and for the default levy type.
     */
    public DynamicObject orgA;
    public DynamicObject orgB;

    public RuleFixture() {
        // Anything saved before this fixture is gone, so each test's data must be created after
        // constructing it.
        MemoryStore.get().clear();
        node(YEAR_ROOT, 0L, "yearconfig", "年报");
        node(YJ_ROOT, 0L, "yjconfig", "预缴");
        // Child nodes take their ids from the enum group ids, which is what lets rule() load them
        // by group.
        node(RuleTypeNodeEnum.SRCB.getGroupId(), YEAR_ROOT, "srcb", "收入成本");
        node(RuleTypeNodeEnum.SAMESOLD.getGroupId(), YEAR_ROOT, "samesold", "视同销售");
        node(RuleTypeNodeEnum.PROFITS.getGroupId(), YJ_ROOT, "profits", "利润");
        orgA = save(obj("bos_org", "number", "A", "name", "甲公司"));
        orgB = save(obj("bos_org", "number", "B", "name", "乙公司"));
        // The card counts as usable with billstatus "C" and enable "1"; its single category row
        // gives org A income tax (qysds) with levy type hdzs, which the profits card reads back.
        DynamicObject card = obj("tctb_tax_main", "orgid", orgA.getPkValue(), "billstatus", "C", "enable", "1");
        DynamicObject category = card.getDynamicObjectCollection("categoryentryentity").addNew();
        category.set("taxtype", "qysds");
        category.set("levytype", "hdzs");
        save(card);
        save(obj("bastax_taxorg", "org", orgA.getPkValue(), "istaxpayer", "1"));
        RequestContext.get().setCurrUserId(USER);
        RequestContext.get().setOrgId((Long) orgA.getPkValue());
    }

    /**
     * Each node is saved under appnumber "tccit"; the two roots use parent 0.
     */
    private void node(long id, long parent, String number, String name) {
        save(obj("tdm_rule_type_tree", "id", id, "parent", parent, "appnumber", "tccit", "number", number, "name", name));
    }

    /** A rule of the collection table, as the rule forms mirror it there. */
    public DynamicObject rule(String number, RuleTypeNodeEnum group, DynamicObject org, String ruletype, String enable) {
        // The group is loaded by the enum's id, so only SRCB, SAMESOLD and PROFITS, the groups
        // made in the constructor, have a stored node to load.
        return save(obj("tccit_all_rule_config", "number", number, "name", "规则" + number,
                "group", BusinessDataServiceHelper.loadSingle(group.getGroupId(), "tdm_rule_type_tree"),
                "org", org, "ruletype", ruletype, "enable", enable));
    }

    /**
     * Stores one grant row for USER on the given entity, permission item and org, under the entity
     * named by HasPermOrgResult.GRANTS.
     */
    public static void grant(String entity, String permItem, long org) {
        save(obj(HasPermOrgResult.GRANTS, "user", USER, "entity", entity, "permitem", permItem, "org", org));
    }

    /**
     * The pairs must alternate name then value: an odd count throws ArrayIndexOutOfBoundsException
     * at fieldValues[i + 1], and a non-String name throws ClassCastException. For example,
     * ("bos_org", "number", "A", "name", "甲公司") sets two fields.
     */
    public static DynamicObject obj(String entity, Object... fieldValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return object;
    }

    public static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /**
     * The cast fails if the primary key is not a Long.
     */
    public static long id(DynamicObject object) {
        return (Long) object.getPkValue();
    }
}
