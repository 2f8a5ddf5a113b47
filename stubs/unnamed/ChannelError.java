// Stand-in for Flutter's FlutterError: a code, a message and details for Dart.
package unnamed;

public final class ChannelError extends RuntimeException {
    public final String code;
    public final Object details;

    public ChannelError(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
