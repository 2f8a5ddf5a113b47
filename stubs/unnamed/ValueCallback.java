// Stand-in for the credentials library's callback.
package unnamed;

public interface ValueCallback {
    void invoke(Object value);
}
