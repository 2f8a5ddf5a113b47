// Stand-in for the Firebase Auth plugin's task listener (kind 19): hands the adapter the boxed
// result, or a Failure of the channel error.
package unnamed;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import kotlin.Result;

public final class CompletionAdapter implements OnCompleteListener<Object> {
    public final ReplyAdapter adapter;
    public final int kind;

    public CompletionAdapter(ReplyAdapter adapter, int kind) {
        this.adapter = adapter;
        this.kind = kind;
    }

    @Override
    public void onComplete(Task<Object> task) {
        Object value = task.isSuccessful() ? task.getResult()
                : new Result.Failure(Helpers.toChannelError(task.getException()));
        adapter.invoke(Result.box_impl(Result.constructor_impl(value)));
    }
}
