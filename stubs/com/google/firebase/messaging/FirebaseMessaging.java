// Stand-in for Firebase Cloud Messaging's client (no FCM server here): one per app, with a
// registration token made once, a background executor and the token-API setting.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import unnamed.AppHandle;

public final class FirebaseMessaging {
    private static final Map<AppHandle, FirebaseMessaging> INSTANCES = new HashMap<>();

    public final AppHandle app;
    public final Settings settings = new Settings();
    public final Executor executor = Executors.newSingleThreadExecutor();
    private String token;

    private FirebaseMessaging(AppHandle app) {
        this.app = app;
    }

    public static synchronized FirebaseMessaging getInstance(AppHandle app) {
        return INSTANCES.computeIfAbsent(app, FirebaseMessaging::new);
    }

    /** The app's registration token, made on first use. */
    public synchronized String blockingGetToken() {
        // A random UUID, made once, stands in here; the real client fetches its token from the FCM
        // server, and that can fail.
        if (token == null) token = UUID.randomUUID().toString();
        return token;
    }

    public static final class Settings {
        /** Whether the token API is disabled by the manifest; it is not here. */
        public boolean isTokenApiDisabled() {
            return false;
        }
    }
}
