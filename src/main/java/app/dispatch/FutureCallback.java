package app.dispatch;

import androidx.work.ListenableWorker;
import androidx.work.impl.workers.ConstraintTrackingWorker;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Runs when a future completes, chosen by kind. Kind 19: the delegate of a ConstraintTrackingWorker
 * finished; its result becomes the worker's result unless the constraints became unmet meanwhile,
 * in which case the worker asks for a retry.
 */
public class FutureCallback implements Runnable {
    private final Object target;
    private final Object future;
    private final int kind;

    public FutureCallback(Object target, Object future, int kind) {
        this.target = target;
        this.future = future;
        this.kind = kind;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        if (kind != 19) {
            throw new IllegalStateException("Unknown kind " + kind);
        }
        ConstraintTrackingWorker worker = (ConstraintTrackingWorker) target;
        synchronized (worker.lock) {
            if (worker.areConstraintsUnmet) {
                worker.future.set(ListenableWorker.Result.retry());
            } else {
                worker.future.setFuture((ListenableFuture<ListenableWorker.Result>) future);
            }
        }
    }
}
