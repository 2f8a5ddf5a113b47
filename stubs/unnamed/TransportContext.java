// Stand-in for Google data transport's TransportContext: backend, priority and extras.
package unnamed;

public final class TransportContext {
    public final String backendName;
    public final PriorityMapping priority;
    public final byte[] extras;

    public TransportContext(String backendName, PriorityMapping priority, byte[] extras) {
        this.backendName = backendName;
        this.priority = priority;
        this.extras = extras;
    }

    public static TransportHelper builder() {
        return new TransportHelper();
    }
}
