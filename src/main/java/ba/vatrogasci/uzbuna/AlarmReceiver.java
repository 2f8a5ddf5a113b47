/*
 * Turns the received broadcast into a START request for AlarmService, started as a foreground
 * service, and copies all of the broadcast's extras so alert data reaches the service unchanged.
 */
package ba.vatrogasci.uzbuna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class AlarmReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent svc = new Intent(context, AlarmService.class)
                .setAction("ba.vatrogasci.uzbuna.START");
        Bundle ex = intent.getExtras();
        if (ex != null) svc.putExtras(ex);
        context.startForegroundService(svc);
    }
}
