// Stand-in for an event a transport sends: its payload.
package transport;

public class TransportEvent {
    public final Object payload;

    public TransportEvent(Object payload) {
        this.payload = payload;
    }
}
