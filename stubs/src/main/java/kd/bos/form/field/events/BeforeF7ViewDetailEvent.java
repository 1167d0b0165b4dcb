// Stand-in for the host platform's event before a base data field opens the card of its value: it can be cancelled.
package kd.bos.form.field.events;

public class BeforeF7ViewDetailEvent {

    private Object pkId;
    private boolean cancel;

    public Object getPkId() {
        return pkId;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
