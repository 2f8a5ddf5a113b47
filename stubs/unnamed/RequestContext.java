// Stand-in for Firebase Auth's web sign-in context.
package unnamed;

public final class RequestContext {
}
