// Stand-in for Flutter's reply callback of a message sent to Dart.
package unnamed;

public interface ReplyListener {
    void onReply(Object reply);
}
