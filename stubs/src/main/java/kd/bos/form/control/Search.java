// Stand-in for the host platform's search box control: tells its listeners the text entered.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** Host side: the user enters text in the box. */
    public void enter(String text) {
        for (SearchEnterListener listener : new ArrayList<>(enterListeners)) {
            listener.search(new SearchEnterEvent(this, text));
        }
    }
}
