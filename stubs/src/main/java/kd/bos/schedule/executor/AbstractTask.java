// Stand-in for the host scheduler's task base: a dispatched task runs on a scheduler thread and feeds back to its caller.
package kd.bos.schedule.executor;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {

    private static final ExecutorService SCHEDULER = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "schedule-task");
        thread.setDaemon(true);
        return thread;
    });

    private final TaskInfo taskInfo = new TaskInfo();

    public abstract void execute(RequestContext rc, Map<String, Object> params) throws KDException;

    /** Reports progress (0 to 100) to the caller; custom data given here replaces what was fed before. */
    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        taskInfo.setProgress(progress);
        if (customData != null) {
            feedbackCustomdata(customData);
        }
    }

    /** Hands the caller the task's result data, which it reads as JSON from TaskInfo.getData(). */
    public void feedbackCustomdata(Map<String, Object> customData) {
        taskInfo.setData(JSON.toJSONString(customData));
    }

    /**
     * The scheduler's run of a dispatched task: a new instance of the named class executes on a scheduler
     * thread under a copy of the dispatcher's request context, with a copy of the parameters; the dispatcher
     * gets the task's info once it has ended; what the task threw is thrown to the dispatcher.
     */
    public static TaskInfo dispatch(String taskClassName, Map<String, Object> params) {
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(taskClassName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException("no task class " + taskClassName);
        }
        RequestContext dispatcher = RequestContext.get();
        Map<String, Object> copy = new HashMap<>(params);
        Future<?> run = SCHEDULER.submit(() -> task.execute(RequestContext.copyAndSet(dispatcher), copy));
        try {
            run.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new KDException("task interrupted");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDException(String.valueOf(cause));
        }
        return task.taskInfo;
    }
}
