// Stand-in for Cloud Firestore (no backend here): documents are kept in memory by key.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

import unnamed.DocKey;
import unnamed.DocumentRef;

public final class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    public final Map<DocKey, Map<String, Object>> documents = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public DocumentRef document(String path) {
        // path is not checked here; Cloud Firestore throws IllegalArgumentException for a path
        // with an odd number of segments.
        return new DocumentRef(new DocKey(path), this);
    }
}
