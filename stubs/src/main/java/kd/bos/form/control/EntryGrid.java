// Stand-in for the host platform's grid of entry rows of a form: its selected rows, and who listens to its links and cells.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();

    private final List<CellStyle> cellStyles = new ArrayList<>();

    /** Styles cells of the grid; a later style of the same cell comes after the earlier one. */
    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    /** The cell styles set so far, for the host's display. */
    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** Host side: the user selects these rows. */
    public void selectRows(int... rows) {
        selectRows = rows;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** Host side: a click on a row; it becomes the selected row and the row click listeners hear of it. */
    public void clickRow(int row) {
        selectRows = new int[]{row};
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(new RowClickEvent(this, row));
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    /** Host side: a click on the hyperlink of a cell, whose row becomes the entry's current row, told to the listeners. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        getModel().setEntryCurrentRowIndex(getKey(), rowIndex);
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, rowIndex);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkClickListeners)) {
            listener.hyperLinkClick(event);
        }
    }

    /** Host side: a cell being packed for display, told to the listeners; the event as they left it. */
    public PackageDataEvent packageData(PackageDataEvent event) {
        for (Consumer<PackageDataEvent> listener : new ArrayList<>(packageDataListeners)) {
            listener.accept(event);
        }
        return event;
    }
}
