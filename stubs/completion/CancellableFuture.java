// Stand-in for a cancellable ListenableFuture: cancel completes it as cancelled.
package completion;

import futures.ResultFuture;

public class CancellableFuture extends ResultFuture<Object> {
}
