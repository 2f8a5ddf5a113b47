// Stand-in for Cloud Firestore's Overlay: a local mutation and the batch it came from.
package unnamed;

public final class Overlay {
    public final Mutation mutation;
    public final int largestBatchId;

    public Overlay(Mutation mutation, int largestBatchId) {
        this.mutation = mutation;
        this.largestBatchId = largestBatchId;
    }
}
