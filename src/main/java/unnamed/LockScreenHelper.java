/*
 * Lets an activity show over the lock screen, asks the keyguard to go away, and wakes the screen.
 */
package unnamed;

import android.app.Activity;
import android.app.KeyguardManager;

/**
 * From API 27 on: what the window flags FLAG_SHOW_WHEN_LOCKED, FLAG_DISMISS_KEYGUARD and
 * FLAG_TURN_SCREEN_ON do on older versions.
 */
public final class LockScreenHelper {
    private LockScreenHelper() {}

    public static void showOverLockScreen(Activity activity) {
        activity.setShowWhenLocked(true);
        KeyguardManager km = (KeyguardManager) activity.getSystemService(Activity.KEYGUARD_SERVICE);
        // With a null callback, the outcome of the dismiss request is not reported back to the
        // activity.
        km.requestDismissKeyguard(activity, null);
    }

    public static void turnScreenOn(Activity activity) {
        activity.setTurnScreenOn(true);
    }
}
