// Stand-in for Cloud Firestore's DocumentKey: a document path, ordered by path.
package unnamed;

public final class DocKey implements Comparable<DocKey> {
    public final String path;

    public DocKey(String path) {
        this.path = path;
    }

    /** The path of the collection that holds the document. */
    public String collectionPath() {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    /** The last collection id of the path, e.g. "prijave" for "uzbune/1/prijave/2". */
    public String collectionGroup() {
        String collection = collectionPath();
        return collection.substring(collection.lastIndexOf('/') + 1);
    }

    @Override
    public int compareTo(DocKey other) {
        // Keys sort by whole string here; DocumentKey compares segments, so "a-b/c" comes before
        // "a/b" here but after it there.
        return path.compareTo(other.path);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DocKey && ((DocKey) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
