/*
 * A click handler that asks AlarmService to stop and then closes the screen without waiting for
 * the outcome.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import ba.vatrogasci.uzbuna.AlarmActivity;
import ba.vatrogasci.uzbuna.AlarmService;

/**
 * The ZAUSTAVI ALARM button: sends STOP to AlarmService and closes the test-alarm screen.
 */
public final class StopButtonListener implements View.OnClickListener {
    public final AlarmActivity activity;

    public StopButtonListener(AlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startService(new Intent(activity, AlarmService.class).setAction("ba.vatrogasci.uzbuna.STOP"));
        // startService only delivers the STOP intent, and the service does the stopping
        // afterwards, so the screen can finish at once.
        activity.finish();
    }
}
