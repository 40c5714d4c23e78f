package app.tasks;

/**
 * Owns a completer that is still to be completed. TaskDispatcher kind 0 completes it with null
 * and clears it, so it completes once.
 */
public class PendingCompletion {
    public Object completer;

    public PendingCompletion(Object completer) {
        this.completer = completer;
    }
}
