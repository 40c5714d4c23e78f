// Stand-in for the callback a transport caller hands in with an event to schedule: told null once the event is stored, or the error.
package transport;

public interface SharedCallback {
    void onSchedule(Exception error);
}
