// Stand-in for the host platform's list control of a list form: its selected rows and current row, and who listens to its cells.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentSelectedRowInfo;
    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Host side: the user selects these rows; the last one becomes the current row. */
    public void setSelectedRows(Object... pks) {
        selectedRows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
        currentSelectedRowInfo = selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    /** Selects every row the list shows. */
    public void selectAllRows() {
        List<Object> pks = new ArrayList<>();
        if (view instanceof ListView) {
            for (DynamicObject row : ((ListView) view).getListRows()) {
                pks.add(row.getPkValue());
            }
        }
        setSelectedRows(pks.toArray());
    }

    /** The key of the current row. */
    public Object getFocusRowPkId() {
        return currentSelectedRowInfo == null ? null : currentSelectedRowInfo.getPrimaryKeyValue();
    }

    /** Queries the list's rows again. */
    public void refresh() {
        if (view instanceof ListView) {
            ((ListView) view).refreshList();
        }
    }

    /** Host side: a click on an item of the list's toolbar; unless a listener cancels it, the list runs the operation. */
    @Override
    public boolean itemClick(String itemKey, String operationKey) {
        if (!super.itemClick(itemKey, operationKey)) {
            return false;
        }
        if (view != null && operationKey != null) {
            view.invokeOperation(operationKey);
        }
        return true;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRowInfo;
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    /** Host side: a cell being packed for display, told to the listeners; the event as they left it. */
    public PackageDataEvent packageData(PackageDataEvent event) {
        for (Consumer<PackageDataEvent> listener : new ArrayList<>(packageDataListeners)) {
            listener.accept(event);
        }
        return event;
    }
}
