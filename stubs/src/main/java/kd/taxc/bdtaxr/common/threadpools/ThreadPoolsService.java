// Stand-in for the sibling tax module's thread pool service: a real fixed pool of daemon threads.
package kd.taxc.bdtaxr.common.threadpools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPoolsService {

    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();

    private final ExecutorService pool;

    private ThreadPoolsService() {
        AtomicInteger count = new AtomicInteger();
        pool = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "tax-pool-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the task's executor on each of its parts in the pool, under a copy of the caller's request context, and
     * gives one future per part, in the order of the parts.
     */
    public <T> List<Future<Object>> submitReturnFuture(Task<T> task) {
        RequestContext caller = RequestContext.get();
        List<Future<Object>> futures = new ArrayList<>();
        for (T part : task.getValue()) {
            futures.add(pool.submit(() -> {
                RequestContext.copyAndSet(caller);
                return task.executor(part);
            }));
        }
        return futures;
    }
}
