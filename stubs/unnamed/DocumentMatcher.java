// Stand-in for a Cloud Firestore collection query: matches the found documents of one collection.
package unnamed;

public final class DocumentMatcher {
    public final String collectionPath;

    public DocumentMatcher(String collectionPath) {
        this.collectionPath = collectionPath;
    }

    public boolean matches(StoredDocument doc) {
        return doc.isFound() && doc.key.collectionPath().equals(collectionPath);
    }
}
