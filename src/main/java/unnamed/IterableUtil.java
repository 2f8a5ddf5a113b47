/*
 * Gets a collection's size without iterating, else a caller default: a 3-element list gives 3, and
 * a plain Iterable gives defaultSize.
 */
package unnamed;

import java.util.Collection;

public final class IterableUtil {
    private IterableUtil() {}

    /** The size of a collection, else the default. */
    public static int sizeOrDefault(Iterable<?> items, int defaultSize) {
        return items instanceof Collection ? ((Collection<?>) items).size() : defaultSize;
    }
}
