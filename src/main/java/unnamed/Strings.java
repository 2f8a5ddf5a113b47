/*
 * Equality that treats two nulls as equal and a single null as unequal.
 */
package unnamed;

public final class Strings {
    private Strings() {}

    /** Null-safe equals. */
    public static boolean safeEquals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
