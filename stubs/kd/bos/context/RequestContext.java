/*
 * Stand-in for the platform's request context: the current user and org. The start fills the
 * process-wide context; a thread pool task runs with the context it was submitted with.
 */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext ROOT = new RequestContext();
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private volatile String userId = "0";
    private volatile long orgId;

    /** The context of this thread, else the process-wide one; never null. */
    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        return ctx != null ? ctx : ROOT;
    }

    /** Makes ctx the context of this thread (null returns it to the process-wide one). */
    public static void set(RequestContext ctx) {
        if (ctx == null || ctx == ROOT) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getOrgId() {
        return orgId;
    }
}
