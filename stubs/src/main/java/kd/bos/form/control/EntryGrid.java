// Stand-in for the host platform's grid of entry rows of a form: its selected rows, and who listens to its links and cells.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();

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

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    /** Host side: a click on the hyperlink of a cell, told to the listeners. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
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
