/*
 * Puts a service in the foreground with notification id 1001 and the media-playback service type.
 * The alarm tests check for that id.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * From API 29 on the foreground notification names the service type that the manifest gives.
 */
public final class ForegroundNotifier {
    private ForegroundNotifier() {}

    public static void start(Service service, Notification notification) {
        service.startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }
}
