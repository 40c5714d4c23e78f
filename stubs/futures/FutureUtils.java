// Stand-in for future helpers: callbacks told a future's outcome, and a copy that cancelling leaves the source alone.
package futures;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;


import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public final class FutureUtils {
    private FutureUtils() {
    }

    public static void addCallback(ListenableFuture<Object> future, FutureCallback callback, Executor executor) {
        future.addListener(() -> {
            Object value;
            try {
                value = getDone(future);
            } catch (ExecutionException e) {
                callback.onFailure(e.getCause());
                return;
            } catch (RuntimeException | Error e) {
                callback.onFailure(e);
                return;
            }
            callback.onSuccess(value);
        }, executor);
    }

    // The result follows the source, but cancelling the result does not cancel the source.
    public static ListenableFuture<Object> nonCancellationPropagating(ListenableFuture<Object> future) {
        SettableFuture<Object> result = SettableFuture.create();
        future.addListener(() -> {
            try {
                result.set(getDone(future));
            } catch (ExecutionException e) {
                result.setException(e.getCause());
            } catch (RuntimeException | Error e) {
                if (future.isCancelled()) {
                    result.cancel(false);
                } else {
                    result.setException(e);
                }
            }
        }, MoreExecutors.directExecutor());
        return result;
    }

    private static Object getDone(Future<Object> future) throws ExecutionException {
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return future.get();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
