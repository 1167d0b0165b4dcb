// Stand-in for the host platform's grid of entry rows shown as a tree: which rows it folds.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    private boolean collapse;
    private int[] collapsedRows = new int[0];

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public int[] getCollapsedRows() {
        return collapsedRows;
    }

    public void collapse(int[] rows) {
        collapsedRows = rows;
    }
}
