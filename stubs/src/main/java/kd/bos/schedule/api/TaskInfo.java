// Stand-in for the host scheduler's task info: what a finished task fed back to its caller.
package kd.bos.schedule.api;

public class TaskInfo {

    private volatile int progress;
    private volatile String data;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /** The custom data the task fed back, as JSON; null when it fed none. */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
