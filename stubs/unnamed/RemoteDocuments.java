// Stand-in for Cloud Firestore's remote document cache, in memory.
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RemoteDocuments {
    public final Map<DocKey, StoredDocument> docs = new HashMap<>();

    /** The group's documents after offset, in offset order, at most limit. */
    public Map<DocKey, StoredDocument> getAll(String group, ReadOffset offset, int limit) {
        List<StoredDocument> after = new ArrayList<>();
        for (StoredDocument doc : docs.values()) {
            if (doc.key.collectionGroup().equals(group) && ReadOffset.fromDocument(doc).compareWith(offset) > 0) {
                after.add(doc);
            }
        }
        after.sort((a, b) -> ReadOffset.fromDocument(a).compareWith(ReadOffset.fromDocument(b)));
        Map<DocKey, StoredDocument> result = new HashMap<>();
        for (StoredDocument doc : after.subList(0, Math.min(limit, after.size()))) {
            result.put(doc.key, doc);
        }
        return result;
    }

    public StoredDocument get(DocKey key) {
        StoredDocument doc = docs.get(key);
        return doc == null ? StoredDocument.invalid(key) : doc;
    }
}
