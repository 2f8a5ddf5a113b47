// Stand-in for Cloud Firestore's SetMutation: applied, the document holds exactly data.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class Mutation {
    public final DocKey key;
    public final Map<String, Object> data;

    public Mutation(DocKey key, Map<String, Object> data) {
        this.key = key;
        this.data = data;
    }

    public StoredDocument applyTo(StoredDocument doc) {
        return new StoredDocument(key, doc.version == null ? Version.NONE : doc.version, doc.readTime, new HashMap<>(data));
    }
}
