// Stand-in for Firebase Cloud Messaging's service (no FCM server here): each delivered intent
// becomes a call, a new token to onNewToken, any other message to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        } else {
            // Any other action is taken as a message here; the real service ignores unknown
            // actions.
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** A new registration token. */
    public void onNewToken(String token) {}

    /** A message. */
    public void onMessageReceived(RemoteMessage message) {}
}
