// Stand-in for the sibling tax module's tree search: finds the nodes of a cached tree that match a text and selects the first.
package kd.taxc.bdtaxr.common.util.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

public class SearchUtil {

    /**
     * The nodes (depth first) whose text or data values under {@code dataKeys} contain the text (or, with
     * {@code exactMatch}, equal it), ignoring case; their ids are cached as "_resultlist" with "_resultindex" 0 and
     * the first is focused and clicked. With none found a tip says so.
     */
    public static void searchMember(String text, boolean exactMatch, IFormView view, IPageCache pageCache,
                                    TreeView tree, String treeKey, List<String> dataKeys) {
        TreeNode root = TreeUtils.getCache(pageCache, treeKey, TreeNode.class);
        List<TreeNode> found = new ArrayList<>();
        if (root != null) {
            collect(root, text.toLowerCase(), exactMatch, dataKeys, found);
        }
        if (found.isEmpty()) {
            pageCache.put("_resultlist", null);
            view.showTipNotification("没有找到与“" + text + "”匹配的节点");
            return;
        }
        List<String> ids = new ArrayList<>();
        for (TreeNode node : found) {
            ids.add(node.getId());
        }
        pageCache.put("_resultlist", JSON.toJSONString(ids));
        pageCache.put("_resultindex", "0");
        TreeNode first = found.get(0);
        tree.focusNode(first);
        tree.treeNodeClick(first.getParentid(), first.getId());
    }

    private static void collect(TreeNode node, String text, boolean exactMatch, List<String> dataKeys, List<TreeNode> found) {
        List<String> values = new ArrayList<>();
        values.add(node.getText());
        if (node.getData() instanceof Map) {
            for (String key : dataKeys) {
                Object value = ((Map<?, ?>) node.getData()).get(key);
                values.add(value == null ? null : value.toString());
            }
        }
        for (String value : values) {
            if (value != null && (exactMatch ? value.toLowerCase().equals(text) : value.toLowerCase().contains(text))) {
                found.add(node);
                break;
            }
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                collect(child, text, exactMatch, dataKeys, found);
            }
        }
    }
}
