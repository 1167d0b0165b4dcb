// Stand-in for the host platform's event raised on a bill's form plug-ins before a row of a file is imported into the bill.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class BeforeImportDataEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> sourceData;
    private final Map<String, Object> option;
    private boolean cancel;
    private final List<String> cancelMessages = new ArrayList<>();

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData, Map<String, Object> option) {
        super(source);
        this.sourceData = sourceData;
        this.option = option;
    }

    /** The row's data, as the plug-ins may rewrite it before it is saved. */
    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** The messages that tell why the row was refused (of the bill row and its entry row). */
    public void setCancelMessages(int rowIndex, int entryRowIndex, List<String> messages) {
        cancelMessages.addAll(messages);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}
