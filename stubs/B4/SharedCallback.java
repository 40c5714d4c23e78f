// Stand-in for the callback a transport caller hands in with an event to schedule; told of the outcome.
package B4;

public interface SharedCallback {
    // error is null when the event was scheduled
    void onSchedule(Exception error);
}
