// Stand-in for a Firebase Auth API request.
package unnamed;

public class AuthRequest {
    public AppHandle app;
    public AuthResultCallback resultCallback;
    public RequestContext requestContext;

    public AuthRequest withApp(AppHandle app) {
        this.app = app;
        return this;
    }
}
