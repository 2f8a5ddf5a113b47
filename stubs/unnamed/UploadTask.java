// Stand-in for Google data transport's metrics upload job over its event store.
package unnamed;

public final class UploadTask {
    public final EventStore eventStore;

    public UploadTask(EventStore eventStore) {
        this.eventStore = eventStore;
    }
}
