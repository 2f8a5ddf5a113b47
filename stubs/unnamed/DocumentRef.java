// Stand-in for Cloud Firestore's DocumentReference: set stores the data in the instance.
package unnamed;

import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public final class DocumentRef {
    public final DocKey key;
    public final FirebaseFirestore firestore;

    public DocumentRef(DocKey key, FirebaseFirestore firestore) {
        this.key = key;
        this.firestore = firestore;
    }

    public void set(Map<String, Object> data) {
        // Writes at once and returns nothing here; Firestore's set returns a Task<Void>.
        firestore.documents.put(key, new HashMap<>(data));
    }
}
