// Stand-in for Cloud Firestore's IndexBackfiller: its persistence (the index manager) and its
// local store (the local documents view).
package unnamed;

public final class Backfiller {
    public final Persistence persistence;
    public final LocalStore localStore;

    public Backfiller(CollectionIndex indexManager, MergedHolder localDocuments) {
        this.persistence = new Persistence(indexManager);
        this.localStore = new LocalStore(localDocuments);
    }

    public static final class Persistence {
        public final CollectionIndex indexManager;

        Persistence(CollectionIndex indexManager) {
            this.indexManager = indexManager;
        }
    }

    public static final class LocalStore {
        public final MergedHolder localDocuments;

        LocalStore(MergedHolder localDocuments) {
            this.localDocuments = localDocuments;
        }
    }
}
