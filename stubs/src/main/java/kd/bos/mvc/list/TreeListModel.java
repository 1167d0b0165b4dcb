// Stand-in for the host platform's model of a tree list's tree: its root, current node, tree filter and query options.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeListModel {

    /** The id of the root node, which stands for the whole list. */
    public static final String ROOT_ID = "root";

    private final String treeEntity;
    private final TreeNode root = new TreeNode();
    private Object currentNodeId = ROOT_ID;
    private final List<QFilter> treeFilter = new ArrayList<>();
    private final Map<String, Object> queryParas = new HashMap<>();

    public TreeListModel(String treeEntity) {
        this.treeEntity = treeEntity;
        root.setId(ROOT_ID);
    }

    public TreeNode getRoot() {
        return root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    /** Query options of the tree; "order" is its order-by. */
    public Map<String, Object> getQueryParas() {
        return queryParas;
    }

    /**
     * Puts under the root the rows of the tree entity that pass the tree filter, in the "order" of the query options:
     * a row goes under the row that is its parent when that one was loaded too, else under the root.
     */
    public void loadNodes() {
        Object order = queryParas.get("order");
        List<DynamicObject> rows = QueryServiceHelper.query(treeEntity, "id,name,parent",
                treeFilter.toArray(new QFilter[0]), order == null ? null : order.toString());
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            TreeNode node = new TreeNode();
            node.setId(row.getString("id"));
            node.setText(row.getString("name"));
            node.setParentid(row.getString("parent"));
            nodes.put(node.getId(), node);
        }
        root.setChildren(null);
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            if (parent == null) {
                node.setParentid(ROOT_ID);
                root.addChild(node);
            } else {
                parent.addChild(node);
            }
        }
    }
}
