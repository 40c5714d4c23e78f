// Stand-in for the callback-to-future adapter: the resolver gets the completer of the future returned.
package futures;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import concurrent.Completer;
import concurrent.Resolver;

public final class FutureAdapter {
    private FutureAdapter() {
    }

    public static CancellableFuture getFuture(Resolver resolver) {
        return new CancellableFuture(CallbackToFutureAdapter.getFuture(
            completer -> resolver.attachCompleter(new Completer(completer))));
    }
}
