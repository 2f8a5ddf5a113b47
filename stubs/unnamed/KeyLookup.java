// Stand-in for Cloud Firestore's target index: the target ids each document key is in.
package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class KeyLookup {
    public final Map<DocKey, Set<Integer>> targets = new HashMap<>();

    public Set<Integer> lookup(DocKey key) {
        Set<Integer> ids = targets.get(key);
        return ids == null ? Collections.emptySet() : ids;
    }
}
