// Stand-in for Cloud Firestore's overlay cache, in memory: the local mutation of each key.
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class OverlayCache {
    public final Map<DocKey, Overlay> overlays = new HashMap<>();

    /** The group's overlays of batches after sinceBatchId, in batch order, at most count. */
    public Map<DocKey, Overlay> getOverlays(int sinceBatchId, int count, String group) {
        List<Overlay> after = new ArrayList<>();
        for (Overlay overlay : overlays.values()) {
            if (overlay.largestBatchId > sinceBatchId && overlay.mutation.key.collectionGroup().equals(group)) {
                after.add(overlay);
            }
        }
        after.sort((a, b) -> Integer.compare(a.largestBatchId, b.largestBatchId));
        Map<DocKey, Overlay> result = new HashMap<>();
        // Cuts at count even inside a batch; Firestore's cache returns the last batch whole, so it
        // can exceed count.
        for (Overlay overlay : after.subList(0, Math.min(count, after.size()))) {
            result.put(overlay.mutation.key, overlay);
        }
        return result;
    }
}
