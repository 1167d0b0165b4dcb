// Stand-in for the host platform's event of a tab page being selected.
package kd.bos.form.control.events;

public class TabSelectEvent {
}
