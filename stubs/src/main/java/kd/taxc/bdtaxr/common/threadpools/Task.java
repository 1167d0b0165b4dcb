// Stand-in for the sibling tax module's pooled task: work split into parts, each part run by the pool.
package kd.taxc.bdtaxr.common.threadpools;

import java.util.List;

public abstract class Task<T> {

    /** The parts of the work; the pool runs {@link #executor} once for each. */
    public abstract List<T> getValue();

    /** Does one part of the work and gives its result. */
    public abstract Object executor(T part);
}
