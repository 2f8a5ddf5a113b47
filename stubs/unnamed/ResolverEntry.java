// Stand-in for Firebase Auth's MultiFactorResolver: its app, session and context.
package unnamed;

public final class ResolverEntry {
    public final String appName;
    public final PendingCredential session;
    public final RequestContext context;

    public ResolverEntry(String appName, PendingCredential session, RequestContext context) {
        this.appName = appName;
        this.session = session;
        this.context = context;
    }
}
