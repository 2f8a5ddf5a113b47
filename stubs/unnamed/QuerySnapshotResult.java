// Stand-in for Cloud Firestore's QuerySnapshot.
package unnamed;

import com.google.firebase.firestore.FirebaseFirestore;

public final class QuerySnapshotResult {
    public final QueryRef query;
    public final ViewSnapshot snapshot;
    public final FirebaseFirestore firestore;

    public QuerySnapshotResult(QueryRef query, ViewSnapshot snapshot, FirebaseFirestore firestore) {
        this.query = query;
        this.snapshot = snapshot;
        this.firestore = firestore;
    }
}
