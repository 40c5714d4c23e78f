// Stand-in for the callback-to-future adapter: the resolver gets the completer of the future returned.
package E5;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import concurrent.Completer;
import concurrent.Resolver;
import j0.CancellableFuture;

public final class FutureAdapter {
    private FutureAdapter() {
    }

    public static CancellableFuture getFuture(Resolver resolver) {
        return new CancellableFuture(CallbackToFutureAdapter.getFuture(
            completer -> resolver.attachCompleter(new Completer(completer))));
    }
}
