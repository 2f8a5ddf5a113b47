// Stand-in for Cloud Firestore's Logger, onto android.util.Log.
package unnamed;

import android.util.Log;

public final class LogUtil {
    private LogUtil() {}

    public static void log(int level, String tag, String format, Object... args) {
        // level is ignored here; Firestore's Logger drops messages below its set level.
        Log.d(tag, String.format(format, args));
    }
}
