// Stand-in for Cloud Firestore's key accessor.
package unnamed;

public final class Keys {
    private Keys() {}

    public static DocKey of(StoredDocument doc) {
        return doc.key;
    }
}
