package app.dispatch;

/**
 * Something TaskDispatcher kind 18 stops.
 */
public interface Stoppable {
    void stop();
}
