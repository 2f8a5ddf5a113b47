/*
 * On run, silences the alarm, removes the foreground state together with its notification, and
 * then ends the service, in that order.
 */
package unnamed;

import ba.vatrogasci.uzbuna.AlarmService;

/**
 * Kind 1 stops the alarm after its 3 minutes, the same way the STOP action does.
 */
public final class AutoStopTask implements Runnable {
    public final AlarmService service;
    public final int kind;

    public AutoStopTask(AlarmService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        service.stopAlarm();
        service.stopForeground(true);
        service.stopSelf();
    }
}
