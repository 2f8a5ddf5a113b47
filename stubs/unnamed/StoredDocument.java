// Stand-in for Cloud Firestore's MutableDocument: found (with data), missing (known not to
// exist: no data, a version) or invalid (nothing known: neither).
package unnamed;

import java.util.Map;

public final class StoredDocument {
    public final DocKey key;
    public final Version version;
    public final Version readTime;
    public final Map<String, Object> data;

    public StoredDocument(DocKey key, Version version, Version readTime, Map<String, Object> data) {
        this.key = key;
        this.version = version;
        this.readTime = readTime;
        this.data = data;
    }

    public static StoredDocument invalid(DocKey key) {
        // Firestore's newInvalidDocument sets both versions to SnapshotVersion.NONE and gives
        // empty data, not null.
        return new StoredDocument(key, null, Version.NONE, null);
    }

    public boolean isFound() {
        return data != null;
    }

    public boolean isMissing() {
        return data == null && version != null;
    }

    @Override
    public String toString() {
        return "StoredDocument(" + key + ", " + version + ", " + data + ")";
    }
}
