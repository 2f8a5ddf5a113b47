/*
 * Closes a resource while another exception is being handled, so that a close failure cannot
 * replace that original exception.
 */
package unnamed;

import java.io.Closeable;

public final class CloseHelper {
    private CloseHelper() {}

    /** Closes; a failure to close is added to cause as suppressed. */
    public static void closeSuppressed(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable th) {
            cause.addSuppressed(th);
        }
    }
}
