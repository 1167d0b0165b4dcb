// Stand-in for the host platform's card-style entry control: which child controls it shows on which row.
package kd.bos.form.cardentry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    private final Map<String, Boolean> childVisible = new HashMap<>();

    public void setChildVisible(boolean visible, int rowIndex, String... keys) {
        for (String key : keys) {
            childVisible.put(key + "#" + rowIndex, visible);
        }
    }

    /** Whether the child control was set visible on the row, or null when never set. */
    public Boolean getChildVisible(String key, int rowIndex) {
        return childVisible.get(key + "#" + rowIndex);
    }
}
