/*
 * Listens for a Play Services task to complete and answers the held ChannelResult once, with
 * either the task result or an error.
 */
package unnamed;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Answers a channel call with the outcome of a task: its result, or the error "fcm".
 */
public final class ResultForwarder implements OnCompleteListener {
    public final ChannelResult result;
    public final int kind;

    public ResultForwarder(ChannelResult result, int kind) {
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void onComplete(Task task) {
        if (task.isSuccessful()) {
            result.success(task.getResult());
            return;
        }
        Exception e = task.getException();
        String message = e == null ? null : e.getMessage();
        // When the exception has no message, its toString is sent instead. With no exception at
        // all, String.valueOf gives "null". The details argument is always null.
        result.error("fcm", message == null ? String.valueOf(e) : message, null);
    }
}
