// Stand-in for a merged task class picked by kind; kind 4 stores a transport event for its context.
package transport;


public class EventTask implements Runnable {
    private final Object first;
    private final Object second;
    private final Object third;
    private final int kind;

    public EventTask(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 4) {
            throw new IllegalStateException("Unknown kind " + kind);
        }
        ((TransportRuntime) first).persist((TransportContext) second, (TransportEvent) third);
    }
}
