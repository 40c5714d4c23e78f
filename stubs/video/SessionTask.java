// Stand-in for the resolvers of an encoder session's futures: kind 0 release, kind 1 close.
package video;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public class SessionTask implements CallbackToFutureAdapter.Resolver<Object> {
    private final EncoderSession session;
    private final int kind;

    public SessionTask(EncoderSession session, int kind) {
        this.session = session;
        this.kind = kind;
    }

    @Override
    public Object attachCompleter(CallbackToFutureAdapter.Completer<Object> completer) {
        if (kind == 0) {
            session.releaseCompleter = completer;
            return "ReleaseFuture " + session;
        }
        session.closeCompleter = completer;
        return "CloseFuture " + session;
    }
}
