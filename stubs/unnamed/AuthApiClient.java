// Stand-in for Firebase Auth's API client (no sign-in backend): a request is answered at once
// with a successful task whose result is the request.
package unnamed;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class AuthApiClient {
    public Task<AuthRequest> execute(AuthRequest request) {
        return Tasks.forResult(request);
    }
}
