/*
 * Counts, for each tax adjustment item in a list, the rules attached to that item's child items,
 * so the counts can be computed in parallel pages of 40. getValue splits the shared list into
 * pages, and the task pool calls executor once per page. For each entry, executor reads the child
 * ids from tccit_rule_nbchild, passes them to getrules to query tccit_year_rule, and writes the
 * total into "rulesnum" on the same DynamicObject it returns. The org and showdisable values set
 * in the constructor shape every rule query, and a null org makes every count zero.
 */
package kd.taxc.tccit.business.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.Task;

/**
 * @description 分页统计纳税调整项下的规则数量，每40个项目为一页
 */
public class CaculateRulesTask extends Task<List<DynamicObject>> {

    private DynamicObjectCollection list;
    private DynamicObject org;
    private boolean showdisable;

    /**
     *构造方法
     * @param list ：传入的数据
     */
    public CaculateRulesTask(DynamicObjectCollection list, DynamicObject org, boolean showdisable) {
        this.list = list;
        this.org = org;
        this.showdisable = showdisable;
    }

    /**
     * @return 返回40个项目在一页
     */
    public List<List<DynamicObject>> getValue() {
        // Lists.partition cuts the list into consecutive views of 40 with a shorter last page, so
        // 95 entries give pages of 40, 40 and 15. The pages are views over the same list, so the
        // entries executor changes are the list's own objects.
        return Lists.partition(list, 40);
    }

    /**
     *
     * @param page getvalue的分组结果，每一组（40个）执行executor任务；多个线程执行
     * @return 每个线程统计的结果
     */
    @Override
    public List<DynamicObject> executor(List<DynamicObject> page) {
        List<DynamicObject> result = new ArrayList<>(page.size());
        for (DynamicObject entry : page) {
            String Id = entry.getString("id");
            String name = entry.getString("projname");
            String parentid = entry.getString("parentid");
            List<Long> childList = getChildList(Id);//根据父节点获取子节点
            // getrules adds up the rows of one query per child id, so an item with two children
            // that have 2 and 3 matching rules gets 5. An item with no children gets 0.
            int ruleCount = getrules(childList, org, showdisable).size();//子节点下的规则数量
            String num = String.valueOf(ruleCount);
            entry.set("id", Id);
            entry.set("projname", name);
            entry.set("parentid", parentid);
            // The count is stored as a string, for example "5", and not as a number.
            entry.set("rulesnum", num);
            result.add(entry);
        }
        return result;
    }

    private List<Long> getChildList(String id) {
        // The id must parse as a long, or parseLong throws NumberFormatException and the whole
        // page fails.
        Long currentid = Long.parseLong(id);
        ArrayList<Long> childIds = new ArrayList<>();
        QFilter qFilter = new QFilter("entryid", "=", currentid);
        // Each call issues its own query, so a full page of 40 entries runs 40 child lookups
        // before any rule queries.
        DynamicObjectCollection childRows = QueryServiceHelper.query("tccit_rule_nbchild", "childid", new QFilter[]{qFilter});
        for (DynamicObject childRow : childRows) {
            long childid = childRow.getLong("childid");
            childIds.add(childid);
        }
        return childIds;
    }


    /**
     * Returns an empty collection without querying when org is null, which is why every count is 0
     * without an organization.
     */
    private static DynamicObjectCollection getrules(List<Long> itemIds, DynamicObject org, boolean showdisable) {

        DynamicObjectCollection rules = new DynamicObjectCollection();
        if (null != org) {
            String[] typeParams = new String[]{"remincome", "remperiod", "remajust", "srajust", "zcajust", "dsale", "other", "ssyh", "tssx"};
            List<String> yearlist = Lists.newArrayList(typeParams);
            ArrayList<Long> ruleids = new ArrayList<>();
            DynamicObjectCollection sharingRules;
            List<QFilter> sbxPlanQfilters = Lists.newArrayList(new QFilter("orgentity.org", QCP.equals, org.get("id")).and(
                    new QFilter("ruleentity.type", QCP.in, yearlist)));

            // Collects the ids of rules shared to this org through a share plan, limited to the
            // rule types listed above. These ids feed the shared-rule branch of the per-item
            // filters.
            sharingRules = QueryServiceHelper.query("tccit_sbx_shareplan", "ruleentity.rule as ruleid, ruleentity.rule.group as groupid," +
                    "ruleentity.type as type", sbxPlanQfilters.toArray(new QFilter[0]));
            for (DynamicObject sharingRule : sharingRules) {
                Long ruleid = sharingRule.getLong("ruleid");
                ruleids.add(ruleid);
            }
            // Runs one rule query per child item and appends its rows, so the result can hold rows
            // for many items.
            for (Long id : itemIds) {
                QFilter orgFilter = new QFilter("org", QCP.equals, org.get("id"));
                QFilter privateFilter = new QFilter("ruletype", QCP.equals, "private");
                QFilter itemFilter = new QFilter("item", QCP.equals, id);
                QFilter enableFilter = new QFilter("enable", QCP.in, "1");
                QFilter sharedRuleFilter = new QFilter("id", QCP.in, ruleids);
                if (showdisable) {
                    // Chains the org, private-type and item conditions with an or onto the
                    // shared-id condition and the item condition. This reaches the org's private
                    // rules and the shared rules for this item, and with no enable condition
                    // disabled rules are counted too.
                    QFilter[] allfilter = {orgFilter.and(privateFilter).and(itemFilter).or(sharedRuleFilter).and(itemFilter)};
                    DynamicObjectCollection rule;
                    rule = QueryServiceHelper.query("tccit_year_rule", "id,enable,ruletype,name,modifytime,item", allfilter);

                    rules.addAll(rule);

                } else {
                    // Has the same structure as the showdisable branch, but adds enable = "1" to
                    // both sides so that only enabled rules are counted.
                    QFilter[] enalbefilter = {orgFilter.and(privateFilter).and(itemFilter).and(enableFilter).or(sharedRuleFilter).and(itemFilter).and(enableFilter)};
                    DynamicObjectCollection rule;
                    rule = QueryServiceHelper.query("tccit_year_rule", "id,enable,ruletype,name,modifytime,item", enalbefilter);

                    rules.addAll(rule);
                }
            }
        }
        return rules;
    }
}
