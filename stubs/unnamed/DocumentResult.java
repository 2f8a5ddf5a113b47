// Stand-in for Cloud Firestore's DocumentSnapshot; doc is null when the document is missing.
package unnamed;

import com.google.firebase.firestore.FirebaseFirestore;

public final class DocumentResult {
    public final FirebaseFirestore firestore;
    public final DocKey key;
    public final StoredDocument doc;
    public final boolean fromCache;
    public final boolean hasPendingWrites;

    public DocumentResult(FirebaseFirestore firestore, DocKey key, StoredDocument doc, boolean fromCache, boolean hasPendingWrites) {
        this.firestore = firestore;
        this.key = key;
        this.doc = doc;
        this.fromCache = fromCache;
        this.hasPendingWrites = hasPendingWrites;
    }
}
