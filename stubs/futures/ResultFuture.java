// Stand-in for the settable future ConstraintTrackingWorker keeps its result in: value is
// null while pending, then the result (NULL for a null one), an ExecutionException on failure, a
// FutureSentinel once cancelled.
package futures;

import com.google.common.util.concurrent.ListenableFuture;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Unlike Guava's settable futures, this stub has no setException; of its methods, only setFuture
 * stores a failure.
 */
public class ResultFuture<V> implements ListenableFuture<V> {
    private static final Object NULL = new Object();

    public volatile Object value;
    private final List<Runnable> listeners = new ArrayList<>();

    public boolean set(V result) {
        return complete(result == null ? NULL : result);
    }

    // Completes with the result of another future once that one is done.
    public void setFuture(ListenableFuture<? extends V> other) {
        // Unlike Guava's setFuture, this does not settle the future at once or cancel the other
        // future when this one is cancelled, so a later set here still wins.
        other.addListener(() -> {
            try {
                set(other.get());
            } catch (CancellationException e) {
                cancel(false);
            } catch (ExecutionException e) {
                complete(e);
            } catch (InterruptedException e) {
                complete(new ExecutionException(e));
            }
        }, Runnable::run);
    }

    private boolean complete(Object newValue) {
        List<Runnable> toRun;
        synchronized (this) {
            if (value != null) {
                return false;
            }
            value = newValue;
            notifyAll();
            toRun = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Runnable listener : toRun) {
            listener.run();
        }
        return true;
    }

    @Override
    public void addListener(Runnable listener, Executor executor) {
        Runnable task = () -> executor.execute(listener);
        synchronized (this) {
            if (value == null) {
                listeners.add(task);
                return;
            }
        }
        task.run();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return complete(new FutureSentinel(mayInterruptIfRunning));
    }

    @Override
    public boolean isCancelled() {
        return value instanceof FutureSentinel;
    }

    @Override
    public boolean isDone() {
        return value != null;
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        synchronized (this) {
            while (value == null) {
                wait();
            }
        }
        return result();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        long end = System.nanoTime() + unit.toNanos(timeout);
        synchronized (this) {
            while (value == null) {
                long left = end - System.nanoTime();
                if (left <= 0) {
                    throw new TimeoutException();
                }
                TimeUnit.NANOSECONDS.timedWait(this, left);
            }
        }
        return result();
    }

    @SuppressWarnings("unchecked")
    private V result() throws ExecutionException {
        Object v = value;
        if (v instanceof FutureSentinel) {
            throw new CancellationException();
        }
        if (v instanceof ExecutionException) {
            throw (ExecutionException) v;
        }
        return v == NULL ? null : (V) v;
    }
}
