// Stand-in for the host platform's tree control: tells its listeners which node was clicked.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();

    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<String> expandedNodeIds = new ArrayList<>();
    private TreeNode focusNode;
    private boolean nodesDeleted;

    /** Clears the nodes the control shows. */
    public void deleteAllNodes() {
        nodesDeleted = true;
        focusNode = null;
        nodes.clear();
        expandedNodeIds.clear();
    }

    /** Shows the node (with its children) at the top of the tree. */
    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    /** The top nodes the control shows. */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    /** Opens the node to show its children. */
    public void expand(String nodeId) {
        if (!expandedNodeIds.contains(nodeId)) {
            expandedNodeIds.add(nodeId);
        }
    }

    public void focusNode(TreeNode node) {
        focusNode = node;
    }

    public TreeNode getFocusNode() {
        return focusNode;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    /** Host side: a click on a node. */
    public void treeNodeClick(Object parentNodeId, Object nodeId) {
        for (TreeNodeClickListener listener : new ArrayList<>(treeNodeClickListeners)) {
            listener.treeNodeClick(new TreeNodeEvent(this, parentNodeId, nodeId));
        }
    }
}
