/*
 * Looks up and saves tax rules. The lookup methods read share plans for the requested org or orgs,
 * group the shared rule ids by each plan entry's type, and pass them to queryRulesByType. That
 * method adds the org's private rule ids for one RuleTypeEnum, loads full rule objects, drops
 * rules of disabled orgs and, when asked, disabled rules. It stores them in a result map under
 * that type and appends them to an ALL list in the same map. saveRule assigns a code-rule number,
 * saves the rule in a new transaction and mirrors it into the all-rule config entity through
 * copyAndSetObject.
 */
package kd.taxc.tccit.business.rule;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.enums.RuleTypeNodeEnum;

import org.apache.commons.collections.CollectionUtils;

public class RuleService {

    /**
     * Entity that receives a flattened copy of every rule saved through saveRule.
     */
    public final static String TCCIT_ALL_RULE_CONFIG = "tccit_all_rule_config";

    /**
     * @Description 根据关键字，组织，类型等条件查询预缴年度规则
     * @Param [keyword, orgId, type, ruleType]
     * @Return kd.bos.dataentity.entity.DynamicObjectCollection
     */
    public static DynamicObjectCollection getYearRule(String keyword, Long orgId, String type, String ruleType) {
        List<QFilter> filterList = new ArrayList<>();
        // A blank keyword adds no text filter; otherwise the keyword may match either the rule
        // name or its item name.
        if (StringUtils.isNotBlank(keyword)) {
            QFilter q1 = new QFilter("name", QCP.like, "%" + keyword + "%");
            QFilter q2 = new QFilter("item.name", QCP.like, "%" + keyword + "%");
            filterList.add(q1.or(q2));
        }
        filterList.add(new QFilter("org", QCP.equals, orgId));
        filterList.add(new QFilter("type", QCP.equals, type));
        filterList.add(new QFilter("ruletype", QCP.equals, ruleType));
        // Org, type and ruletype are always filtered by equality, and rows are ordered by id.
        return QueryServiceHelper.query("tccit_year_rule", "id,type,ruletype,costtype,item,enable,name,modifytime", filterList.toArray(new QFilter[0]), "id");
    }


    /**
     * @Description 获取D,E,JYZQYSY类型的共享和集团规则
     * @Param [orglist, type]
     * @Return java.util.List
     */
    public static List<DynamicObject> getSharingAndOrgRules(List<Long> orglist, RuleTypeEnum type) {
        // Share plans are read for every org in orglist, with no purpose or levytype check on
        // shared ids.
        List<QFilter> sbxPlanQfilters = Lists.newArrayList(new QFilter("orgentity.org", "in", orglist));
        DynamicObjectCollection sharingRules = QueryServiceHelper.query("tccit_sbx_shareplan",
                "ruleentity.rule as ruleid, ruleentity.rule.group as groupid,ruleentity.type as type",
                sbxPlanQfilters.toArray(new QFilter[0]));
        Map<String, List<Long>> rulePublicIdMap = new HashMap<>();
        for (DynamicObject sharingRule : sharingRules) {
            String ruletype = sharingRule.getString("type");
            List<Long> ids = rulePublicIdMap.computeIfAbsent(ruletype, k -> new ArrayList<Long>());
            ids.add(sharingRule.getLong("ruleid"));
        }
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(new QFilter("org", QCP.in, orglist));
        filterList.add(new QFilter("ruletype", QCP.equals, "private"));

        Map<RuleTypeEnum, List<DynamicObject>> result = new HashMap<>();
        // For ALL, each concrete type is queried and appended to result[ALL], so result.get(ALL)
        // returns every type's rules; for other types only that type's list is returned. Passing
        // FALSE drops disabled rules after loading, although no enable filter is added to the
        // query.
        if (RuleTypeEnum.ALL == type) {
            Arrays.stream(RuleTypeEnum.values()).filter(e -> RuleTypeEnum.ALL != e && RuleTypeEnum.ALL_HJ_RULES != e).forEach(ruleTypeEnum -> {
                queryRulesByType(ruleTypeEnum, Boolean.FALSE, rulePublicIdMap, filterList, result);
            });
        } else {
            queryRulesByType(type, Boolean.FALSE, rulePublicIdMap, filterList, result);
        }
        return result.get(type);
    }

    /**
     * @Description 企业所得税获取D,E,JYZQYSY类型的共享和集团规则 该方法只查询启用的规则
     * @Param [orgid, type, rulepurpose]
     * @Return java.util.Map
     */
    public static Map<RuleTypeEnum, List<DynamicObject>> getSharingAndOrgRules(Long orgid, RuleTypeEnum type, String rulepurpose) {
        // Uses the defaults no excluded plan, disabled rules left out, and levytype "czzs".
        return getSharingAndOrgRules(orgid, null, type, Boolean.FALSE, rulepurpose, "czzs");
    }

    public static List<DynamicObject> getSharingAndOrgRuleList(Long orgid, RuleTypeEnum type, String rulepurpose, String levytype) {
        return getSharingAndOrgRules(orgid, null, type, Boolean.FALSE, rulepurpose, levytype).get(type);
    }

    public static Map<RuleTypeEnum, List<DynamicObject>> getAllSharingAndOrgRuleList(Long orgid, String rulepurpose, String levytype) {
        List<RuleTypeEnum> ruleTypeEnums;
        // "czzs" queries four types; any other levytype queries only income and profits.
        if ("czzs".equals(levytype)) {
            ruleTypeEnums = Arrays.asList(RuleTypeEnum.INCOME, RuleTypeEnum.DEPRECIATE, RuleTypeEnum.PROFITS, RuleTypeEnum.YJ_OTHER);
        } else {
            // 当levytype为其他值时的处理
            ruleTypeEnums = Arrays.asList(RuleTypeEnum.INCOME, RuleTypeEnum.PROFITS);
        }
        Map<RuleTypeEnum, List<DynamicObject>> ruleMap = new HashMap<>();
        // Each type triggers its own share-plan query and its own full lookup.
        for (RuleTypeEnum ruleTypeEnum : ruleTypeEnums) {
            // Each type's map also holds its own ALL list, so the lists are added together, not replaced.
            getSharingAndOrgRules(orgid, null, ruleTypeEnum, Boolean.FALSE, rulepurpose, levytype).forEach((k, v) -> ruleMap.computeIfAbsent(k, r -> new ArrayList<>()).addAll(v));
        }
        return ruleMap;
    }

    /**
     * @Description D,E,JYZQYSY类类型的共享和集团规则
     * @Param [orgid, excludingPlanId, type, includingDisable, rulepurpose, levytype]
     * @Return java.util.Map
     */
    public static Map<RuleTypeEnum, List<DynamicObject>> getSharingAndOrgRules(Long orgid, Long excludingPlanId, RuleTypeEnum type, Boolean includingDisable, String rulepurpose, String levytype) {
        // Plans are read for one org; a null or zero excludingPlanId means no plan is excluded.
        List<QFilter> sbxPlanQfilters = Lists.newArrayList(new QFilter("orgentity.org", QCP.equals, orgid));
        if (excludingPlanId != null && excludingPlanId != 0L) {
            sbxPlanQfilters.add(new QFilter("id", QCP.not_equals, excludingPlanId));
        }
        DynamicObjectCollection sharingRules = QueryServiceHelper.query("tccit_sbx_shareplan",
                "ruleentity.rule as ruleid, ruleentity.rule.group as groupid,ruleentity.type as type",
                sbxPlanQfilters.toArray(new QFilter[0]));
        Map<String, List<Long>> rulePublicIdMap = new HashMap<>(16);
        for (DynamicObject sharingRule : sharingRules) {
            String ruletype = sharingRule.getString("type");
            // An empty list is created for every plan type seen, even if the checks below add no
            // id to it.
            List<Long> ids = rulePublicIdMap.computeIfAbsent(ruletype, k -> new ArrayList<Long>());
            // Shared ids are checked against the requested type's entity, one exists query per
            // plan row. Depreciation and other-prepayment rules must contain rulepurpose, profit
            // and income rules must also match levytype exactly, and all other types, including
            // ALL, keep every shared id.
            if (type == RuleTypeEnum.DEPRECIATE || type == RuleTypeEnum.YJ_OTHER) {
                boolean exists = QueryServiceHelper.exists(type.getEntry(), new QFilter[]{new QFilter("id", QCP.equals, sharingRule.getLong("ruleid")), new QFilter("rulepurpose", "like", "%" + rulepurpose + "%")});
                if (exists) {
                    ids.add(sharingRule.getLong("ruleid"));
                }
            } else if (type == RuleTypeEnum.PROFITS || type == RuleTypeEnum.INCOME) {
                boolean exists = QueryServiceHelper.exists(type.getEntry(), new QFilter[]{new QFilter("id", QCP.equals, sharingRule.getLong("ruleid")), new QFilter("rulepurpose", "like", "%" + rulepurpose + "%"), new QFilter("levytype", QCP.equals, levytype)});
                if (exists) {
                    ids.add(sharingRule.getLong("ruleid"));
                }
            } else {
                ids.add(sharingRule.getLong("ruleid"));
            }
        }
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(new QFilter("org", QCP.equals, orgid));
        filterList.add(new QFilter("ruletype", QCP.equals, "private"));
        // Private rules get the same purpose and levytype conditions that the shared ids were
        // checked against above.
        if (type == RuleTypeEnum.INCOME || type == RuleTypeEnum.DEPRECIATE || type == RuleTypeEnum.PROFITS || type == RuleTypeEnum.YJ_OTHER) {
            filterList.add(new QFilter("rulepurpose", "like", "%" + rulepurpose + "%"));
        }
        if (type == RuleTypeEnum.PROFITS || type == RuleTypeEnum.INCOME) {
            filterList.add(new QFilter("levytype", QCP.equals, levytype));
        }
        // This enable filter only limits the private-rule query; queryRulesByType removes disabled
        // rules again after loading, which also covers shared rules.
        if (!includingDisable) {
            filterList.add(new QFilter("enable", QCP.equals, true));
        }
        Map<RuleTypeEnum, List<DynamicObject>> result = new HashMap<>();
        if (RuleTypeEnum.ALL == type) {
            // Each concrete type writes its own entry and extends result[ALL]; ALL and
            // ALL_HJ_RULES themselves are skipped.
            Arrays.stream(RuleTypeEnum.values()).filter(e -> RuleTypeEnum.ALL != e && RuleTypeEnum.ALL_HJ_RULES != e).forEach(ruleTypeEnum -> queryRulesByType(ruleTypeEnum, includingDisable, rulePublicIdMap, filterList, result));
        } else {
            queryRulesByType(type, includingDisable, rulePublicIdMap, filterList, result);
        }
        return result;
    }

    /**
     * Collects shared plus private rule ids for one type, loads them, filters them and records the
     * list under ruleType and under ALL in result.
     */
    private static void queryRulesByType(RuleTypeEnum ruleType, Boolean includingDisable, Map<String, List<Long>> rulePublicIdMap,
                                         List<QFilter> filterList, Map<RuleTypeEnum, List<DynamicObject>> result) {

        List<Long> ids = new ArrayList<>();
        // ALL_HJ_RULES takes the shared ids of every plan type.
        if (ruleType == RuleTypeEnum.ALL_HJ_RULES) {
            // 获取所有规则
            for (Map.Entry<String, List<Long>> entry : rulePublicIdMap.entrySet()) {
                ids.addAll(entry.getValue());
            }
        } else {
            // Looks up the plan type by getName first, then by getVal. When found, the list is the
            // map's own, so the private ids added below also end up in rulePublicIdMap.
            ids = rulePublicIdMap.getOrDefault(ruleType.getName(), rulePublicIdMap.getOrDefault(ruleType.getVal(), new ArrayList<>()));
        }

        // The type filter is appended only for this query and removed right after, so the caller's
        // filter list is unchanged for the next type; the removal relies on it being the last
        // element.
        if (null != ruleType.getVal()) {
            filterList.add(new QFilter("type", QCP.equals, ruleType.getVal()));
        }

        DynamicObjectCollection privateRuleRows = QueryServiceHelper.query(ruleType.getEntry(), "id", filterList.toArray(new QFilter[0]));

        if (null != ruleType.getVal()) {
            filterList.remove(filterList.size() - 1);
        }

        List<Long> privateids = privateRuleRows.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        ids.addAll(privateids);
        List<DynamicObject> rules = new ArrayList<>();
        // Shared and private ids are loaded together from the type's entity.
        DynamicObject[] rulearray = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(ruleType.getEntry()));
        CollectionUtils.addAll(rules, rulearray);
        // Rules whose org is not enabled ("1") are dropped; each loaded rule must reference an
        // org.
        rules.removeIf(rule -> !"1".equals(rule.getDynamicObject("org").getString("enable")));
        if (!includingDisable) {//如果不需要存在停用（false），就把停用的规则移除，
            rules.removeIf(rule -> !rule.getBoolean("enable"));
        }
        // Copies are stored, so the per-type list and the ALL list can change independently.
        result.put(ruleType, new ArrayList<>(rules));
        List<DynamicObject> allRules = result.computeIfAbsent(RuleTypeEnum.ALL, r -> new ArrayList<>());
        allRules.addAll(new ArrayList<>(rules));
    }

    public static DynamicObject saveRule(DynamicObject ruleObject, String issystem) {
        String formId = ruleObject.getDataEntityType().getName();
        DynamicObject ruleConfig = BusinessDataServiceHelper.newDynamicObject(TCCIT_ALL_RULE_CONFIG);
        // The number comes from the entity's coding rule for the rule's org and is set before the
        // transaction starts.
        String number = CodeRuleServiceHelper.getNumber(formId, ruleObject, ruleObject.getString("org.id"));
        ruleObject.set("number", number);

        // A separate transaction is opened so the rule and its config copy commit or roll back
        // together, apart from any caller transaction. Any throwable marks a rollback and is
        // rethrown as KDBizException.
        try (TXHandle h = TX.requiresNew()) {
            try {
                DynamicObject[] objs = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{ruleObject});


                if (objs != null && objs.length > 0) {
                    DynamicObject obj = objs[0];
                    // The config copy is built from the saved object, so it carries that object's
                    // id; an existing config row with that id is updated, otherwise a new one is
                    // saved.
                    copyAndSetObject(obj, ruleConfig, formId, issystem);
                    Long id = obj.getLong("id");
                    // 同步保存到全部规则配置表
                    boolean exists = QueryServiceHelper.exists(TCCIT_ALL_RULE_CONFIG, id);
                    if (!exists) {
                        SaveServiceHelper.save(new DynamicObject[]{ruleConfig});
                    } else {
                        SaveServiceHelper.update(new DynamicObject[]{ruleConfig});
                    }
                }
            } catch (Throwable t) {
                h.markRollback();
                throw new KDBizException(t.getMessage());
            }
        }

        // Returns the passed object with its number set, not the saved instance from objs.
        return ruleObject;
    }

    /**
     * Copies fields other than entries, then sets itemtype by form id. For preferential,
     * depreciation and standing-book forms it also sets item from the referenced object's id, so
     * that reference must be set.
     */
    private static void copyAndSetObject(DynamicObject source, DynamicObject target, String formId, String issystem) {
        BeanCopyUtils.copyDynamicObjectWithoutEntity(source, target);
        if (RuleTypeNodeEnum.PROFITS.getFormId().equals(formId)) {
            target.set("itemtype", "tpo_yearitems_tree");
        }
        if (RuleTypeNodeEnum.PREFERENTIAL.getFormId().equals(formId)) {
            target.set("item", source.getDynamicObject("itemchoicename").getLong("id"));
            target.set("itemtype", "tpo_discount_tree");
        }
        if (RuleTypeNodeEnum.DEPRECIATION.getFormId().equals(formId)) {
            target.set("item", source.getDynamicObject("depreciatetype").getLong("id"));
            target.set("itemtype", "tpo_yearitems_tree");
        }
        if (RuleTypeNodeEnum.YJOTHER.getFormId().equals(formId)) {
            target.set("itemtype", "tpo_yearitems_tree");
        }

        if (RuleTypeNodeEnum.STANDINGBOOK.getFormId().equals(formId)) {
            target.set("item", source.getDynamicObject("standingbooks").getLong("id"));
            target.set("itemtype", "tpo_standingbook_tree");
        }

        // Year rules derive the group from both form id and the rule's type; other forms use the
        // form id only.
        Long groupId = "tccit_year_rule".equals(formId) ? RuleTypeNodeEnum.getGroupId(formId, source.getString("type")) : RuleTypeNodeEnum.getGroupId(formId);
        target.set("group", groupId);
        target.set("issystem", issystem);
    }
}
