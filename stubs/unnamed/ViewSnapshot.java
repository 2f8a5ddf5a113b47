// Stand-in for Cloud Firestore's ViewSnapshot: the documents a query sees.
package unnamed;

import java.util.List;

public final class ViewSnapshot {
    public final List<StoredDocument> documents;

    public ViewSnapshot(List<StoredDocument> documents) {
        this.documents = documents;
    }
}
