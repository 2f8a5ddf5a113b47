// Stand-in for a library's holder of three parts: Cloud Firestore's local documents view
// (remote documents, -, overlay cache) or the data transport's uploader (-, event store,
// scheduler).
package unnamed;

import java.util.Map;
import java.util.Set;

public final class MergedHolder {
    public final Object first;
    public final Object second;
    public final Object third;

    public MergedHolder(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /** Adds the cached overlay of each key that overlays lacks. */
    public void recalculateOverlays(Map<DocKey, Overlay> overlays, Set<DocKey> keys) {
        for (DocKey key : keys) {
            Overlay cached = ((OverlayCache) third).overlays.get(key);
            if (!overlays.containsKey(key) && cached != null) overlays.put(key, cached);
        }
    }

    /** Each document with its overlay applied, ordered by key. */
    public DocumentMap computeViews(Map<DocKey, StoredDocument> docs, Map<DocKey, Overlay> overlays, Set<DocKey> existenceChanged) {
        DocumentMap views = new DocumentMap();
        for (StoredDocument doc : docs.values()) {
            Overlay overlay = overlays.get(doc.key);
            views.put(doc.key, overlay == null ? doc : overlay.mutation.applyTo(doc));
        }
        return views;
    }
}
