// Stand-in for the two future helpers the dispatch code took from a player library's Util: chain an async step, run then settle.
package futures;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public final class Util {
    private Util() {
    }

    // input is done: output follows the future that step makes from its value, or input's failure.
    public static void chainAsync(ListenableFuture<Object> input, SettableFuture<Object> output,
                                  AsyncFunction<Object, Object> step) {
        if (input.isCancelled()) {
            output.cancel(false);
            return;
        }
        try {
            output.setFuture(step.apply(input.get()));
        } catch (ExecutionException e) {
            output.setException(e.getCause());
        } catch (CancellationException e) {
            output.cancel(false);
        } catch (Throwable t) {
            output.setException(t);
        }
    }

    // Runs the work, then sets the future to value; a failure of the work fails the future.
    public static void runThenSet(SettableFuture<Object> future, Runnable work, Object value) {
        try {
            work.run();
            future.set(value);
        } catch (Throwable t) {
            future.setException(t);
        }
    }
}
