// Stand-in for Cloud Firestore's ImmutableSortedMap of documents: ordered by key.
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Mutable here, unlike ImmutableSortedMap, whose insert returns a new map.
 */
public final class DocumentMap extends TreeMap<DocKey, StoredDocument> {
    public Iterator<Map.Entry<DocKey, StoredDocument>> iterator() {
        return entrySet().iterator();
    }
}
