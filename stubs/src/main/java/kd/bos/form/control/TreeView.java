// Stand-in for the host platform's tree control: tells its listeners which node was clicked.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();

    private TreeNode focusNode;
    private boolean nodesDeleted;

    /** Clears the nodes the control shows. */
    public void deleteAllNodes() {
        nodesDeleted = true;
        focusNode = null;
    }

    public boolean isNodesDeleted() {
        return nodesDeleted;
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
