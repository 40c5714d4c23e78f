// Stand-in for an event a transport sends: its payload.
package S3;

public class TransportEvent {
    public final Object payload;

    public TransportEvent(Object payload) {
        this.payload = payload;
    }
}
