/*
 * Each run reads the static AlarmService.alarmActive flag. While it is true, the same instance is
 * reposted on the activity's handler. The first false read finishes the activity, and that ends
 * the chain because nothing reposts it.
 */
package unnamed;

import ba.vatrogasci.uzbuna.AlarmActivity;
import ba.vatrogasci.uzbuna.AlarmService;

/**
 * Kind 1 watches the alarm for the test-alarm screen: while it rings the check runs again every
 * 500 ms, and once it stops elsewhere (STOP, auto-stop) the screen closes.
 */
public final class DelayedTask implements Runnable {
    public final AlarmActivity activity;
    public final int kind;

    public DelayedTask(AlarmActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (AlarmService.alarmActive) {
            activity.handler.postDelayed(this, 500L);
        } else {
            activity.finish();
        }
    }
}
