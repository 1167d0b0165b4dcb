// Stand-in for the host platform's listener of clicks on the rows of an entry.
package kd.bos.form.control.events;

public interface RowClickEventListener {

    void entryRowClick(RowClickEvent evt);
}
