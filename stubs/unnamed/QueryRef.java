// Stand-in for Cloud Firestore's Query: the matcher and its instance.
package unnamed;

import com.google.firebase.firestore.FirebaseFirestore;

public final class QueryRef {
    public final DocumentMatcher query;
    public final FirebaseFirestore firestore;

    public QueryRef(DocumentMatcher query, FirebaseFirestore firestore) {
        this.query = query;
        this.firestore = firestore;
    }
}
