// Stand-in for the host platform's event as a grid packs a cell for display: the row, and which links and text it shows.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final DynamicObject rowData;
    private List<String> noLinkKey = new ArrayList<>();
    private Object formatValue;

    public PackageDataEvent(Object source, DynamicObject rowData) {
        super(source);
        this.rowData = rowData;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public List<String> getNoLinkKey() {
        return noLinkKey;
    }

    public void setNoLinkKey(List<String> noLinkKey) {
        this.noLinkKey = new ArrayList<>(noLinkKey);
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
