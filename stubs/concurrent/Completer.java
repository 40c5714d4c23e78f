// Stand-in for the completer of a callback-to-future adapter: sets the future's value or failure once.
package concurrent;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public class Completer {
    private final CallbackToFutureAdapter.Completer<Object> delegate;

    public Completer(CallbackToFutureAdapter.Completer<Object> delegate) {
        this.delegate = delegate;
    }

    public boolean set(Object value) {
        return delegate.set(value);
    }

    public boolean setException(Throwable error) {
        return delegate.setException(error);
    }
}
