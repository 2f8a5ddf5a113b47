// Stand-in for Flutter's Pigeon reply wrapper (kind 14): a value replies [value], a Failure
// [code, message, details].
package unnamed;

import java.util.Arrays;

import kotlin.Result;

public final class ReplyAdapter {
    public final ReplySink reply;
    public final int kind;

    public ReplyAdapter(ReplySink reply, int kind) {
        this.reply = reply;
        this.kind = kind;
    }

    public void invoke(Object boxed) {
        Object value = ((Result) boxed).value;
        if (value instanceof Result.Failure) {
            // Any failure that is not a ChannelError throws ClassCastException here, while Pigeon
            // replies with its class name and text.
            ChannelError error = (ChannelError) ((Result.Failure) value).exception;
            reply.reply(Arrays.asList(error.code, error.getMessage(), error.details));
        } else {
            reply.reply(Arrays.asList(value));
        }
    }
}
