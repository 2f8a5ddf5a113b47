// Stand-in for Google data transport's context builder and its upload scheduler (no upload
// server here): build makes a context, schedule records what it was asked to schedule.
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class TransportHelper {
    public String backendName;
    public PriorityMapping priority;
    public byte[] extras;
    public final List<TransportContext> scheduled = new ArrayList<>();

    public TransportHelper setBackendName(String backendName) {
        this.backendName = backendName;
        return this;
    }

    public TransportContext build() {
        return new TransportContext(backendName, priority, extras);
    }

    /**
     * Records the context only, and ignores attempt and force.
     */
    public void schedule(TransportContext context, int attempt, boolean force) {
        scheduled.add(context);
    }
}
