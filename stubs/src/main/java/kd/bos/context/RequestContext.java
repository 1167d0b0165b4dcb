// Stand-in for the host platform's request context: the current user and org, held per thread.
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId;
    private String userName;
    private long orgId;

    /** The context of this thread; a thread that has none gets a new empty one. */
    public static RequestContext get() {
        return getOrCreate();
    }

    public static RequestContext getOrCreate() {
        RequestContext context = CURRENT.get();
        if (context == null) {
            context = new RequestContext();
            CURRENT.set(context);
        }
        return context;
    }

    /** Makes a copy of the given context the context of this thread, as a pool thread does before it works. */
    public static RequestContext copyAndSet(RequestContext source) {
        RequestContext copy = new RequestContext();
        if (source != null) {
            copy.currUserId = source.currUserId;
            copy.userName = source.userName;
            copy.orgId = source.orgId;
        }
        CURRENT.set(copy);
        return copy;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    /** The current user's id as text. */
    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
