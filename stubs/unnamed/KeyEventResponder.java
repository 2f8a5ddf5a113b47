// Stand-in for Flutter's key-event responder, told whether Dart handled the key.
package unnamed;

public interface KeyEventResponder {
    void onResponse(boolean handled);
}
