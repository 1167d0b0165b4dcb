// Stand-in for the sibling tax module's tree helpers: builds a tree control's nodes and keeps the tree in the page cache.
package kd.taxc.bdtaxr.common.util.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The tree is cached as JSON under the tree control's key; nodes are looked up in the cached tree. */
public class TreeUtils {

    /** The orgs that are tax orgs: id, number and name of each. */
    public static DynamicObjectCollection getOrgLists() {
        return QueryServiceHelper.query("bastax_taxorg", "org.id as id,org.number as number,org.name as name",
                new QFilter[0], "id");
    }

    /**
     * Links the nodes by their parent ids under the first node whose parent is not among them, caches that tree and
     * shows it on the control; with {@code openAll} every node is opened.
     */
    public static void build(TreeView tree, List<TreeNode> nodeList, IPageCache pageCache, boolean openAll) {
        Map<String, TreeNode> byId = new LinkedHashMap<>();
        for (TreeNode node : nodeList) {
            node.setChildren(null);
            node.setIsOpened(openAll);
            byId.put(node.getId(), node);
        }
        TreeNode root = null;
        for (TreeNode node : nodeList) {
            TreeNode parent = byId.get(node.getParentid());
            if (parent != null && parent != node) {
                parent.addChild(node);
            } else if (root == null) {
                root = node;
            }
        }
        if (root == null) {
            return;
        }
        putCache(pageCache, tree.getKey(), root);
        tree.addNode(root);
    }

    /** Opens the cached tree's nodes down to {@code level} (the root is level 0) on the control. */
    public static void expand(TreeView tree, IPageCache pageCache, int level) {
        TreeNode root = getCache(pageCache, tree.getKey(), TreeNode.class);
        if (root == null) {
            return;
        }
        List<TreeNode> opened = new ArrayList<>();
        open(root, level, opened);
        for (TreeNode node : opened) {
            tree.expand(node.getId());
        }
        putCache(pageCache, tree.getKey(), root);
    }

    private static void open(TreeNode node, int level, List<TreeNode> opened) {
        if (level < 0 || node.getChildren() == null) {
            return;
        }
        node.setIsOpened(true);
        opened.add(node);
        for (TreeNode child : node.getChildren()) {
            open(child, level - 1, opened);
        }
    }

    /** The node with the id in the tree cached for the control, or null. */
    public static TreeNode getTreeNode(IPageCache pageCache, TreeView tree, String nodeId) {
        TreeNode root = getCache(pageCache, tree.getKey(), TreeNode.class);
        return root == null ? null : root.getTreeNode(nodeId);
    }

    /** Marks the node with the id as the control's chosen node. */
    public static void checkNode(IPageCache pageCache, TreeView tree, String nodeId) {
        TreeNode node = getTreeNode(pageCache, tree, nodeId);
        if (node != null) {
            tree.focusNode(node);
        }
    }

    public static void putCache(IPageCache pageCache, String key, Object value) {
        pageCache.put(key, JSON.toJSONString(value));
    }

    public static <T> T getCache(IPageCache pageCache, String key, Class<T> type) {
        String json = pageCache.get(key);
        return json == null ? null : JSON.parseObject(json, type);
    }
}
