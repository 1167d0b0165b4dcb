/*
 * Builds the prefill-rule tree for one organisation and answers related rule lookups. getNodeList
 * gathers item rows from the year-item and discount-item entities into one collection and submits
 * it, with the org and the show-disabled flag, to a CaculateRulesTask on the shared thread pool.
 * It then turns the returned rows into TreeNodes labelled "name(count)" and appends a root with id
 * "0", whose count comes from getChildList and getrules. getrules unions the org's private rules
 * with rules shared to it through share plans, and getFutureList waits for the pool results. The
 * last two methods map item ids to item names.
 */
package kd.taxc.tccit.business.rule;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.tccit.business.task.CaculateRulesTask;

/**
 * @Description 预填规则查询公共类
 */
public class RuleQueryService {
    private static Log logger = LogFactory.getLog(RuleQueryService.class);

    /**
     * @Description 预填规则节点树加载
     * @Param org 组织实体
     * @Param showdisable 是否显示停用规则
     * @Return
     */
    public static List<TreeNode> getNodeList(DynamicObject org, boolean showdisable) {
        List<TreeNode> nodeList = new ArrayList<>();
        DynamicObjectCollection collection = new DynamicObjectCollection();
        // The root is created first but is labelled and added only after all child nodes, so it is
        // the last element of the returned list.
        TreeNode root = new TreeNode();
        root.setId("0");


        //查会计收入明细表下的节点
        QFilter qFilter = new QFilter("subtable.typecopy", "=", "income");
        // The aliases give all three sources the same row shape (id, projname, parentid,
        // rulesnum), which the node-building loop below reads; income rows are ordered by
        // projnumber.
        DynamicObjectCollection income = QueryServiceHelper.query("tpo_tccit_yearitems", "subtable.id as id, subtable.projname as projname, subtable.parentid as parentid,subtable.costcollect as rulesnum", new QFilter[]{qFilter}, "subtable.projnumber");
        collection.addAll(income);
        //查期间费用调整表 境内所得表 境内外应税所得对比表下的节点
        ArrayList<String> firstnode = Lists.newArrayList("period", "ajust", "dsale", "zcajust", "srajust", "tssx", "other");
        // One query runs per type, and rows are appended in the list's order; each "in" filter
        // carries a single type string.
        for (String node : firstnode) {
            QFilter qFilterperiod1 = new QFilter("subtable.typecopy", "in", node);
            DynamicObjectCollection other = QueryServiceHelper.query("tpo_tccit_yearitems", "subtable.id as id, subtable.projname as projname, subtable.parentid as parentid,subtable.costcollect as rulesnum", new QFilter[]{qFilterperiod1});
            collection.addAll(other);
        }

        //查所有优惠表下的节点
        QFilter qFilterssyh = new QFilter("subtable.typecopy", "=", "ssyh");
        // Discount items have no costcollect column, so description is aliased as rulesnum to keep
        // the shared row shape.
        DynamicObjectCollection ssyh = QueryServiceHelper.query("tpo_discount_items", "subtable.id as id, subtable.projname as projname,subtable.parentid as parentid,subtable.description as rulesnum", new QFilter[]{qFilterssyh});
        collection.addAll(ssyh);
        List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(new CaculateRulesTask(collection, org, showdisable));
        try {
            // Blocks until every future finishes; any failure while waiting or reading rows is
            // caught below.
            List<DynamicObject> countedNodes = getFutureList(futures);
            for (DynamicObject entry : countedNodes) {
                String Id = entry.getString("id");
                String name = entry.getString("projname");
                String parentid = entry.getString("parentid");
                String num = entry.getString("rulesnum");
                TreeNode leftRoot = new TreeNode();
                leftRoot.setParentid(parentid);
                leftRoot.setId(Id);
                // The label joins name and count, e.g. projname "Sales" with rulesnum "3" gives
                // "Sales(3)".
                leftRoot.setText(name + "(" + num + ")");
                nodeList.add(leftRoot);
            }
        } catch (Exception e) {
            // The message is logged, then rethrown as a business exception carrying the same
            // message.
            logger.error(e.getMessage());
            throw new KDBizException(e.getMessage());
        }
        // The root count is the number of rules attached to the root's direct children across all
        // types (type null); with a null org, getrules returns an empty collection and the label
        // reads "全部(0)".
        int sumchild = getrules(getChildList("0", null), org, showdisable).size();
        root.setText(String.format(ResManager.loadKDString("全部(%s)", "RuleQueryService_0", "taxc-tccit"), sumchild));
        nodeList.add(root);
        return nodeList;
    }

    /**
     * @Description 获取ruleNbChild实体中父节点的子节点
     * @Param id 父节点
     * @Param type 规则类型
     * @Return
     */
    public static List<Long> getChildList(String id, String type) {
        ArrayList<Long> list = new ArrayList<>();
        DynamicObjectCollection dyos = null;
        // The id must be a numeric string; Long.parseLong throws NumberFormatException otherwise.
        Long currentid = Long.parseLong(id);
        QFilter qFilter = new QFilter("entryid", "=", currentid);
        QFilter ssyhFilter = new QFilter("type", "=", "ssyh");
        QFilter notSsyhFilter = new QFilter("type", "!=", "ssyh");
        // null means no type filter, "ssyh" keeps only that type, and any other value keeps every
        // type except ssyh.
        if (type == null) {
            dyos = QueryServiceHelper.query("tccit_rule_nbchild", "childid", new QFilter[]{qFilter});
        } else if (type.equals("ssyh")) {
            dyos = QueryServiceHelper.query("tccit_rule_nbchild", "childid", new QFilter[]{qFilter, ssyhFilter});
        } else {
            dyos = QueryServiceHelper.query("tccit_rule_nbchild", "childid", new QFilter[]{qFilter, notSsyhFilter});
        }

        // Child ids are returned in query order, and duplicates are kept.
        for (DynamicObject dyo : dyos) {
            long childid = dyo.getLong("childid");
            list.add(childid);
        }
        return list;
    }

    /**
     * @Description 通过项目节点获取预填规则，简单地说就是说去跟项目挂钩
     * @Param itemIds
     * @Param org
     * @Param showdisable
     * @Return rules
     */
    public static DynamicObjectCollection getrules(List<Long> itemIds, DynamicObject org, boolean showdisable) {
        DynamicObjectCollection rules = new DynamicObjectCollection();
        // A null org skips all queries and yields an empty collection.
        if (null != org) {
            // 查询共享规则
            ArrayList<String> yearlist = Lists.newArrayList("remincome", "remperiod", "remajust", "srajust", "zcajust", "dsale", "other", "ssyh", "tssx");
            ArrayList<Long> ruleids = new ArrayList<Long>();
            // Shared rule ids for this org are collected once, limited to the listed rule types,
            // and are not yet filtered by item.
            List<QFilter> sbxPlanQfilters = Lists.newArrayList(new QFilter("orgentity.org", "=", org.get("id")).and(new QFilter("ruleentity.type", "in", yearlist)));
            DynamicObjectCollection sharingRules = QueryServiceHelper.query("tccit_sbx_shareplan",
                    "ruleentity.rule as ruleid, ruleentity.rule.group as groupid,ruleentity.type as type",
                    sbxPlanQfilters.toArray(new QFilter[0]));
            for (DynamicObject sharingRule : sharingRules) {
                Long ruleid = sharingRule.getLong("ruleid");
                ruleids.add(ruleid);
            }
            // One query runs per item id, so an empty itemIds list returns an empty collection.
            for (Long id : itemIds) {
                QFilter orgFilter = new QFilter("org", "=", org.get("id"));
                QFilter privateFilter = new QFilter("ruletype", "=", "private");
                QFilter itemFilter = new QFilter("item", "=", id);
                QFilter enableFilter = new QFilter("enable", "in", "1");
                QFilter sharedRuleFilter = new QFilter("id", "in", ruleids);

                if (showdisable == true) {
                    // Matches (this org's private rule on the item) OR (a shared rule id on the
                    // item).
                    QFilter[] allfilter = {orgFilter.and(privateFilter).and(itemFilter).or(sharedRuleFilter.and(itemFilter))};
                    DynamicObjectCollection rule = QueryServiceHelper.query("tccit_year_rule", "id,enable,ruletype,name,modifytime,item", allfilter);
                    rules.addAll(rule);
                } else {
                    // Same as the branch above, but each side also requires enable "1", so
                    // disabled rules are left out.
                    QFilter[] enalbefilter = {orgFilter.and(privateFilter).and(itemFilter).and(enableFilter).or(sharedRuleFilter.and(itemFilter).and(enableFilter))};
                    DynamicObjectCollection rule = QueryServiceHelper.query("tccit_year_rule", "id,enable,ruletype,name,modifytime,item", enalbefilter);
                    rules.addAll(rule);
                }
            }
        }
        return rules;
    }

    /**
     * @Description 获取多线程结果
     * @Param futures
     * @Return list
     */
    public static List<DynamicObject> getFutureList(List<Future<Object>> futures) throws Exception {
        List<DynamicObject> list = new ArrayList<>();
        for (Future<Object> future : futures) {
            // Each future is awaited in order; its result must be a Collection of DynamicObject,
            // otherwise the cast throws ClassCastException.
            list.addAll(((Collection<? extends DynamicObject>) future.get()));
        }
        return list;
    }

    /**
     * @Description 获取规则对应名称
     * @Param ruleIds
     * @Return Map<Long, String>
     */
    public static Map<Long, String> getYearItemRules(List<Long> ruleIds) {
        Map<Long, String> result = new HashMap<>(16);
        // A null or empty id list returns an empty map without querying.
        if (CollectionUtils.isEmpty(ruleIds)) {
            return result;
        }
        DynamicObjectCollection objects = QueryServiceHelper.query("tpo_tccit_yearitems", "subtable.id as id,subtable.projname as projname",
                new QFilter[]{new QFilter("subtable.id", QCP.in, ruleIds)});
        // If an id appears on several rows, the merge function keeps the first name; ids with no
        // matching row are absent from the map.
        return objects.stream().collect(Collectors.toMap(s -> s.getLong("id"), s -> s.getString("projname"), (x, y) -> x));
    }

    /**
     * @Description 获取规则对应名称
     * @Param ruleIds
     * @Return Map<Long, String>
     */
    public static Map<Long, String> getDiscountItemRules(List<Long> ruleIds) {
        Map<Long, String> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(ruleIds)) {
            return result;
        }
        DynamicObjectCollection objects = QueryServiceHelper.query("tpo_discount_items", "subtable.id as id,subtable.projname as projname",
                new QFilter[]{new QFilter("subtable.id", QCP.in, ruleIds)});
        // Same id-to-name mapping as getYearItemRules, but read from discount items.
        return objects.stream().collect(Collectors.toMap(s -> s.getLong("id"), s -> s.getString("projname"), (x, y) -> x));
    }


}
