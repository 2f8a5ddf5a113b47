// Stand-in for the Firebase Auth plugin's multi-factor host API.
package unnamed;

public interface MessageHandler {
    void resolveMfaSignIn(Object message, ReplySink reply);
}
