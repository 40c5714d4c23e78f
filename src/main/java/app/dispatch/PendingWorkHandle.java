package app.dispatch;

import java.util.function.Consumer;

/**
 * A result waiting to be handed to its consumer. pendingResult and pendingRunnable change under
 * lock; TaskDispatcher kind 1 delivers the pending result.
 */
public class PendingWorkHandle {
    public final Object lock = new Object();
    public Runnable pendingRunnable;
    public Object pendingResult;
    private final Consumer<Object> consumer;

    public PendingWorkHandle(Consumer<Object> consumer) {
        this.consumer = consumer;
    }

    public void deliver(Object result) {
        consumer.accept(result);
    }
}
