// Stand-in for CameraX's video encoder as the setupVideo retry reaches it (its type is not named
// by the fragment): reset runs on the encoder's executor and its future completes when done.
package recorder;

import com.google.common.util.concurrent.ListenableFuture;
import futures.ResultFuture;
import java.util.concurrent.Executor;

public class EncoderHandle {
    public final Executor executor;
    public int resets;

    public EncoderHandle(Executor executor) {
        this.executor = executor;
    }

    public ListenableFuture<Void> reset() {
        ResultFuture<Void> done = new ResultFuture<>();
        executor.execute(() -> {
            resets++;
            done.set(null);
        });
        return done;
    }
}
