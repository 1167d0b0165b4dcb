/*
 * Lists book (ledger) rules in the rule collect tree. After the base refresh it renames the root
 * node and uses "tccit_sbx_shareplan" as the share plan form. It drops the "spap" column from the
 * scheme filters. It anchors the tree at the tdm_rule_type_tree node whose app is tccit and whose
 * number is bookconfig, under a fixed root id list.
 */
package kd.taxc.tccit.formplugin.rule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BookRuleConllectTreeListPlugin extends AbstractRuleCollectTreeListPlugin{

    /**
     * Static and mutable, so every instance shares this one list.
     */
    protected static List<Long> TCCIT_RULE_ROOT_ID = new ArrayList<Long>() {
        {
            add(1928970812489354240L);
        }
    };

    @Override
    public void refreshNode(RefreshNodeEvent args) {
        super.refreshNode(args);
        TreeNode root = this.getTreeModel().getRoot();
        // Set after super.refreshNode, so this label replaces whatever text the base class gave
        // the root.
        root.setText(ResManager.loadKDString("台账项目规则", "BookRuleConllectTreeListPlugin_0", "taxc-tccit"));
    }

    @Override
    protected String sharePlanFormId() {
        return "tccit_sbx_shareplan";
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> schemeColumnList = args.getSchemeFilterColumns();
        // Only the scheme filter columns are touched, and every column whose field is "spap" is
        // removed.
        schemeColumnList.removeIf(s-> "spap".equals(s.getFieldName()));
    }

    @Override
    protected Long getParentTreeId() {
        QFilter appFilter = new QFilter("appnumber", "=", "tccit");
        QFilter numberFilter = new QFilter("number", "=", "bookconfig");
        DynamicObject object = QueryServiceHelper.queryOne("tdm_rule_type_tree", "id", new QFilter[]{appFilter, numberFilter});
        // Returns 0L when no matching rule type node exists, instead of null.
        return object != null ? object.getLong("id") : 0L;
    }

    @Override
    protected List<Long> getParentRootIds() {
        return TCCIT_RULE_ROOT_ID;
    }
}
