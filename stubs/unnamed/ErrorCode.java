// Stand-in for FirebaseFirestoreException.Code.
package unnamed;

public enum ErrorCode {
    /**
     * Only ABORTED exists here; the real Code enum has every gRPC status.
     */
    ABORTED
}
