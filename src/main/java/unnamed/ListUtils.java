/*
 * Copies an array into a growable ArrayList that no longer shares the array.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

public final class ListUtils {
    private ListUtils() {}

    public static <T> ArrayList<T> toArrayList(T[] items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
