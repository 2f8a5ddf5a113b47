// Stand-in for Cloud Firestore's LocalDocumentsResult: the largest batch id and the documents.
package unnamed;

public final class BatchResult {
    public final int batchId;
    public final DocumentMap changes;

    private BatchResult(int batchId, DocumentMap changes) {
        this.batchId = batchId;
        this.changes = changes;
    }

    public static BatchResult of(int batchId, DocumentMap changes) {
        return new BatchResult(batchId, changes);
    }
}
