// Stand-in for Cloud Firestore's IndexOffset: read time, then key, then batch id, in that order.
package unnamed;

public final class ReadOffset {
    public static final ReadOffset NONE = new ReadOffset(Version.NONE, new DocKey(""), -1);

    public final Version readTime;
    public final DocKey key;
    public final int batchId;

    public ReadOffset(Version readTime, DocKey key, int batchId) {
        this.readTime = readTime;
        this.key = key;
        this.batchId = batchId;
    }

    public static ReadOffset fromDocument(StoredDocument doc) {
        return new ReadOffset(doc.readTime, doc.key, -1);
    }

    public int compareWith(ReadOffset other) {
        int c = readTime.compareTo(other.readTime);
        if (c == 0) c = key.compareTo(other.key);
        return c != 0 ? c : Integer.compare(batchId, other.batchId);
    }

    @Override
    public String toString() {
        return "ReadOffset(" + readTime + ", " + key + ", " + batchId + ")";
    }
}
