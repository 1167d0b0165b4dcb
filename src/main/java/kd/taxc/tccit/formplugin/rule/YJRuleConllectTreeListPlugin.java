/*
 * Configures the rule-collection tree list for prepayment declaration item rules on top of
 * AbstractRuleCollectTreeListPlugin. The base class calls the hooks here. sharePlanFormId names
 * the share-plan form, getParentTreeId looks up the rule-type tree node for app tccit with number
 * yjconfig, and getParentRootIds supplies a fixed root id list. The display hooks drop the spap
 * scheme filter and rename the tree root. They also set the item.name column caption by the
 * selected node's rule type, and remove that column at the root.
 */
package kd.taxc.tccit.formplugin.rule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tccit.common.enums.RuleTypeNodeEnum;

public class YJRuleConllectTreeListPlugin extends AbstractRuleCollectTreeListPlugin {

    /**
     * Holds a single root id; getParentRootIds returns this list object itself rather than a copy.
     */
    protected static List<Long> TCCIT_RULE_ROOT_ID = new ArrayList<Long>() {{
        add(1928967977332788224L);
    }};

    @Override
    protected String sharePlanFormId() {
        return "tccit_sbx_shareplan";
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 移除方案标签
        List<FilterColumn> schemeColumnList = args.getSchemeFilterColumns();
        // Every scheme column whose field is spap is dropped; if none match, the list is
        // unchanged.
        schemeColumnList.removeIf(s -> "spap".equals(s.getFieldName()));
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        // The fixed caption is set after the base refresh, so it replaces whatever text the root
        // held at that point.
        super.refreshNode(e);
        TreeNode root = getTreeModel().getRoot();
        root.setText(ResManager.loadKDString("预缴申报项规则", "YJRuleConllectTreeListPlugin_0", "taxc-tccit", new Object[0]));
    }

    /**
     * 列表信息初始化
     *
     * @param args
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        TreeNode currentNode = getTreeModel().getRoot().getTreeNode(String.valueOf(getTreeModel().getCurrentNodeId()));
        List<IListColumn> listColumns = args.getListColumns();
        // The root test comes first, so at the root item.name is removed whatever rule type is
        // found; below it the caption follows the rule type, and any other type keeps the default
        // caption.
        RuleTypeNodeEnum ruleTypeNodeEnum = RuleTypeNodeEnum.getStrategyByGroupId(currentNode.getId());
        if (getTreeModel().getRoot().equals(currentNode)) {
            listColumns.removeIf(column -> column.getListFieldKey().equals("item.name"));
        } else if (ruleTypeNodeEnum == RuleTypeNodeEnum.PROFITS) {
            listColumns.stream().filter(s -> s.getListFieldKey().equals("item.name")).forEach(s -> s.setCaption(new LocaleString(ResManager.loadKDString("项目选择", "YJRuleConllectTreeListPlugin_1", "taxc-tccit", new Object[0]))));
        } else if (ruleTypeNodeEnum == RuleTypeNodeEnum.PREFERENTIAL) {
            listColumns.stream().filter(s -> s.getListFieldKey().equals("item.name")).forEach(s -> s.setCaption(new LocaleString(ResManager.loadKDString("优惠项目选择", "YJRuleConllectTreeListPlugin_2", "taxc-tccit", new Object[0]))));
        } else if (ruleTypeNodeEnum == RuleTypeNodeEnum.DEPRECIATION) {
            listColumns.stream().filter(s -> s.getListFieldKey().equals("item.name")).forEach(s -> s.setCaption(new LocaleString(ResManager.loadKDString("加速折旧摊销类型", "YJRuleConllectTreeListPlugin_3", "taxc-tccit", new Object[0]))));
        } else if (ruleTypeNodeEnum == RuleTypeNodeEnum.YJOTHER) {
            listColumns.stream().filter(s -> s.getListFieldKey().equals("item.name")).forEach(s -> s.setCaption(new LocaleString(ResManager.loadKDString("取数项目选择", "YJRuleConllectTreeListPlugin_4", "taxc-tccit", new Object[0]))));
        }
        // The edited list is written back to the args.
        args.setListColumns(listColumns);
    }

    @Override
    protected Long getParentTreeId() {
        // The node is the one whose appnumber is tccit and whose number is yjconfig.
        QFilter appFilter = new QFilter("appnumber", QCP.equals, "tccit");
        QFilter numberFilter = new QFilter("number", QCP.equals, "yjconfig");
        DynamicObject object = QueryServiceHelper.queryOne("tdm_rule_type_tree", "id", new QFilter[]{appFilter, numberFilter});
        // With no matching node the id is 0L, never null.
        return object != null ? object.getLong("id") : 0L;
    }

    @Override
    protected List<Long> getParentRootIds() {
        return TCCIT_RULE_ROOT_ID;
    }
}
