// Stand-in for Firebase Auth, a sign-in service (no backend here): one per app, with its API
// client and tenant id.
package com.google.firebase.auth;

import java.util.HashMap;
import java.util.Map;

import unnamed.AppHandle;
import unnamed.AuthApiClient;

public final class FirebaseAuth {
    private static final Map<AppHandle, FirebaseAuth> INSTANCES = new HashMap<>();

    public final AppHandle app;
    public final AuthApiClient apiClient = new AuthApiClient();
    public String tenantId;

    private FirebaseAuth(AppHandle app) {
        this.app = app;
    }

    public static synchronized FirebaseAuth getInstance(AppHandle app) {
        return INSTANCES.computeIfAbsent(app, FirebaseAuth::new);
    }
}
