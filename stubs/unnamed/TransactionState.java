// Stand-in for Cloud Firestore's Transaction: the version of each document it read.
package unnamed;

import java.util.HashMap;

public final class TransactionState {
    public final HashMap<DocKey, Version> readVersions = new HashMap<>();
}
