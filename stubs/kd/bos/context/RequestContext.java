/* Stand-in for the host platform (kd.bos API): a plain in-memory replacement, not the platform. */
package kd.bos.context;

/** The signed-in user; the host's part signs a user in. */
public class RequestContext {

    /**
     * Shared by all threads in this stub, whereas the platform keeps one context per request
     * thread.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
