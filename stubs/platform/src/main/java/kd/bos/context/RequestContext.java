// Stand-in for the hosting platform's class kd.bos.context.RequestContext,
// written for this project (not the platform's code).
package kd.bos.context;

/**
 * Who is calling: tenant, account, user and trace id.
 *
 * <p>{@link #set(RequestContext)} installs a context for the current thread and also makes it the
 * global one; {@link #get()} returns the current thread's context, else the global one, else an
 * empty context (all fields null).
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<RequestContext>();
    private static volatile RequestContext global = new RequestContext();

    private String tenantId;
    private String accountId;
    private String userId;
    private String traceId;

    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        return context != null ? context : global;
    }

    /** Installs the context for this thread and as the global fallback; null clears this thread's. */
    public static void set(RequestContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
            global = context;
        }
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
