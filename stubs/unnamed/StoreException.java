// Stand-in for FirebaseFirestoreException.
package unnamed;

/**
 * Extends Exception directly, unlike FirebaseFirestoreException, which extends FirebaseException.
 */
public final class StoreException extends Exception {
    public final ErrorCode code;

    public StoreException(String message, ErrorCode code) {
        super(message);
        this.code = code;
    }
}
