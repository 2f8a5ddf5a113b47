/*
 * Assertion helpers: equality goes through Strings.safeEquals, and failure throws an unchecked
 * AssertionError.
 */
package unnamed;

public final class Asserts {
    private Asserts() {}

    /** Null-safe equals. */
    public static boolean areEqual(Object a, Object b) {
        return Strings.safeEquals(a, b);
    }

    public static void fail(String message) {
        throw new AssertionError(message);
    }
}
