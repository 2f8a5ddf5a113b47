/*
 * Builds a map from KeyValue pairs in argument order. A repeated key keeps its last value.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtil {
    private MapUtil() {}

    public static Map<String, Object> mapOf(KeyValue... entries) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (KeyValue entry : entries) map.put(entry.key, entry.value);
        return map;
    }
}
