// Stand-in for the holder of a location callback registration; its sink is told when the registration ends.
package locationapi;

public class LocationCallbackHolder {
    public final Sink sink;

    public LocationCallbackHolder(Sink sink) {
        this.sink = sink;
    }

    // Where the end of a registration is reported.
    public interface Sink {
        void onRegistrationEnded();
    }
}
