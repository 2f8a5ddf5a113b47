// Stand-in for library helpers: the Firebase Auth plugin's error conversion, and Firebase
// Messaging's wake locks held while an intent is handled.
package unnamed;

import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

public final class Helpers {
    private Helpers() {}

    public static final Map<Intent, PowerManager.WakeLock> held = new HashMap<>();

    public static ChannelError toChannelError(Exception e) {
        return new ChannelError("unknown", e.getMessage(), null);
    }

    /** Releases the wake lock held for the intent, if any. */
    public static void finishIntent(Intent intent) {
        PowerManager.WakeLock lock = held.remove(intent);
        if (lock != null && lock.isHeld()) lock.release();
    }
}
