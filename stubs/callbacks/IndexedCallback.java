// Stand-in for a merged future callback picked by kind; kind 21 marks an encoder session ready or failed.
package callbacks;

import video.EncoderSession;
import com.google.common.util.concurrent.FutureCallback;

public class IndexedCallback implements FutureCallback<Object> {
    private final Object target;
    private final int kind;

    public IndexedCallback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    // Kind 21: the encoder is made, the session holds it and is ready (state 4).
    @Override
    public void onSuccess(Object result) {
        if (kind != 21) {
            throw new IllegalStateException("Unknown kind " + kind);
        }
        EncoderSession session = (EncoderSession) target;
        session.encoder = result;
        session.state = 4;
    }

    // Kind 21: no encoder could be made; the session goes back to not initialized (state 1).
    @Override
    public void onFailure(Throwable t) {
        if (kind != 21) {
            throw new IllegalStateException("Unknown kind " + kind);
        }
        ((EncoderSession) target).state = 1;
    }
}
