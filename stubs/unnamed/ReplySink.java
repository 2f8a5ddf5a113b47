// Stand-in for Flutter's message reply.
package unnamed;

public interface ReplySink {
    void reply(Object reply);
}
