// Stand-in for Firebase Auth's pending multi-factor credential.
package unnamed;

public final class PendingCredential {
    public final String token;

    public PendingCredential(String token) {
        this.token = token;
    }
}
