// Stand-in for CallbackToFutureAdapter.Completer: complete sets the result of its future.
package completion;

import androidx.concurrent.futures.ResolvableFuture;

public class CallbackHolder {
    public final ResolvableFuture<Object> future = ResolvableFuture.create();

    public boolean complete(Object value) {
        return future.set(value);
    }
}
