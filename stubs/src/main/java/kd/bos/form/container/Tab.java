// Stand-in for the host platform's tab container: holds the tab-select listeners that plug-ins register.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {

    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    /**
     * Listeners are only stored here and never hear of a tab selection, unlike the platform, which
     * calls them when a tab is selected.
     */
    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }
}
