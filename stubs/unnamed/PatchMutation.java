// Stand-in for Cloud Firestore's PatchMutation: merges data into a found document only.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class PatchMutation extends Mutation {

    public PatchMutation(DocKey key, Map<String, Object> data) {
        super(key, data);
    }

    @Override
    public StoredDocument applyTo(StoredDocument doc) {
        if (!doc.isFound()) return doc;
        Map<String, Object> merged = new HashMap<>(doc.data);
        merged.putAll(data);
        return new StoredDocument(key, doc.version, doc.readTime, merged);
    }
}
