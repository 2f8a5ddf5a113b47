// Stand-in for Firebase Auth's sign-in result callback.
package unnamed;

import com.google.firebase.auth.FirebaseAuth;

public final class AuthResultCallback {
    public final FirebaseAuth auth;
    public final int kind;

    public AuthResultCallback(FirebaseAuth auth, int kind) {
        this.auth = auth;
        this.kind = kind;
    }
}
