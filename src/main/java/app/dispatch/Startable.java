package app.dispatch;

/**
 * Something TaskDispatcher kind 2 starts.
 */
public interface Startable {
    void start();
}
