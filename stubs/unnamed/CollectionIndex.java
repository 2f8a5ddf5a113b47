// Stand-in for Cloud Firestore's index manager, in memory: the collection groups in turn, the
// offset each group is indexed up to, and the indexed documents.
package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CollectionIndex {
    public final List<String> groups;
    public final Map<String, ReadOffset> offsets = new HashMap<>();
    public final Map<DocKey, StoredDocument> entries = new HashMap<>();
    private int next;

    public CollectionIndex(List<String> groups) {
        this.groups = groups;
    }

    /** Hands out the groups in turn, wrapping round; null when there are none. */
    public String nextCollectionGroup() {
        // Groups come round-robin here; Firestore's index manager returns the group updated
        // longest ago.
        return groups.isEmpty() ? null : groups.get(next++ % groups.size());
    }

    public ReadOffset minOffset(String group) {
        ReadOffset offset = offsets.get(group);
        return offset == null ? ReadOffset.NONE : offset;
    }

    public void updateEntries(DocumentMap changes) {
        entries.putAll(changes);
    }

    public void updateCollectionGroup(String group, ReadOffset offset) {
        offsets.put(group, offset);
    }
}
