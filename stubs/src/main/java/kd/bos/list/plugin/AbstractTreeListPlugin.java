// Stand-in for the host platform's base of tree list plug-ins: the tree model, and the tree events.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {

    public TreeListModel getTreeModel() {
        return ((ListView) getView()).getTreeModel();
    }

    public void initTreeToolbar(EventObject e) {
    }

    /** Loads the nodes of the tree: the rows of the tree entity that pass the tree filter, in the query order. */
    public void refreshNode(RefreshNodeEvent e) {
        getTreeModel().loadNodes();
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }
}
