// Stand-in for the form platform: the context of the current request: the one signed-in user, the
// org they work in, and a request id that the host renews with each user action.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private static long requests;
    private long userId;
    private long orgId;
    private String requestId;

    public static RequestContext get() {
        return CURRENT;
    }

    /** Called by the host: the user and org of this session. */
    public static void signIn(long userId, long orgId) {
        CURRENT.userId = userId;
        CURRENT.orgId = orgId;
    }

    /** Called by the host at the start of each user action. */
    public static synchronized void newRequest() {
        CURRENT.requestId = String.valueOf(++requests);
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public String getRequestId() {
        return requestId;
    }
}
