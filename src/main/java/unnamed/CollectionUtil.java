/*
 * Collects an iterable into a set that drops duplicates and keeps first-seen order, so [b, a, b]
 * gives [b, a].
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

public final class CollectionUtil {
    private CollectionUtil() {}

    public static <T> Set<T> toSet(Iterable<T> items) {
        Set<T> set = new LinkedHashSet<>();
        for (T item : items) set.add(item);
        return set;
    }
}
