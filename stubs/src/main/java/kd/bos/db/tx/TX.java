// Stand-in for the host platform's transactions on the in-memory store.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle(null, false);
        OPEN.get().push(handle);
        return handle;
    }

    public static TXHandle required() {
        TXHandle current = OPEN.get().peek();
        TXHandle handle = new TXHandle(current, current != null);
        OPEN.get().push(handle);
        return handle;
    }

    static void end(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}
