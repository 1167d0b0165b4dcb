// Stand-in for the host platform's transaction handle: closing it after markRollback puts the store back as it was at the start.
package kd.bos.db.tx;

import kd.bos.orm.MemoryStore;

public class TXHandle implements AutoCloseable {

    private final TXHandle outer;
    private final Object snapshot;
    private boolean rollback;

    TXHandle(TXHandle outer, boolean joined) {
        this.outer = joined ? outer : null;
        this.snapshot = joined ? null : MemoryStore.get().snapshot();
    }

    public void markRollback() {
        if (outer != null) {
            outer.markRollback();
        } else {
            rollback = true;
        }
    }

    @Override
    public void close() {
        TX.end(this);
        if (snapshot != null && rollback) {
            MemoryStore.get().restore(snapshot);
        }
    }
}
