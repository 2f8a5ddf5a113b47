// Stand-in for a library's pending operation, completed through its task source.
package unnamed;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class PendingOperation {
    public final TaskCompletionSource<Void> completion = new TaskCompletionSource<>();
}
