// Stand-in for the host platform's event that (re)loads the nodes of a tree under a node.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RefreshNodeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object nodeId;

    public RefreshNodeEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }
}
