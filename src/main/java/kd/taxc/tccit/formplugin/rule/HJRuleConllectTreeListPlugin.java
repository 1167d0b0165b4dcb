/*
 * Lists annual return rules in the rule collect tree, like the book-rule list but with its own
 * root label. It anchors at the tdm_rule_type_tree node numbered yearconfig under app tccit, with
 * its own fixed root id. It does not override filterContainerInit, so the base scheme filter
 * columns, including any "spap", stay in place.
 */
package kd.taxc.tccit.formplugin.rule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class HJRuleConllectTreeListPlugin extends AbstractRuleCollectTreeListPlugin{
    /**
     * Static and mutable, shared by all instances. It hides the field of the same name in other
     * subclasses rather than sharing it.
     */
    protected static List<Long> TCCIT_RULE_ROOT_ID = new ArrayList<Long>() {
        {
            add(1928960532803898368L);
        }
    };

    @Override
    public void refreshNode(RefreshNodeEvent args) {
        super.refreshNode(args);
        TreeNode root = this.getTreeModel().getRoot();
        // Applied after the base refresh, so it overrides the root text each time a node is
        // refreshed.
        root.setText(ResManager.loadKDString("年报申报项规则", "HJRuleConllectTreeListPlugin_0", "taxc-tccit"));
    }

    @Override
    protected String sharePlanFormId() {
        return "tccit_sbx_shareplan";
    }

    @Override
    protected Long getParentTreeId() {
        QFilter appFilter = new QFilter("appnumber", "=", "tccit");
        QFilter numberFilter = new QFilter("number", "=", "yearconfig");
        DynamicObject object = QueryServiceHelper.queryOne("tdm_rule_type_tree", "id", new QFilter[]{appFilter, numberFilter});
        // 0L stands for "no node found" when the yearconfig node is absent.
        return object != null ? object.getLong("id") : 0L;
    }

    @Override
    protected List<Long> getParentRootIds() {
        return TCCIT_RULE_ROOT_ID;
    }
}
