// Stand-in for a merged future callback picked by kind; kind 15 ends the configuring of a recorder's encoder session.
package callbacks;

import video.RecorderState;
import com.google.common.util.concurrent.FutureCallback;

public class IndexedFutureCallback implements FutureCallback<Object> {
    private final int kind;
    private final Object first;
    private final Object second;
    private final boolean flag;

    public IndexedFutureCallback(int kind, Object first, Object second, boolean flag) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.flag = flag;
    }

    // Kind 15: the session is the recorder's configured one with the encoder it made.
    @Override
    public void onSuccess(Object result) {
        if (kind != 15) {
            throw new IllegalStateException("Unknown kind " + kind);
        }
        ((RecorderState) first).recorder.onConfigured(second, result);
    }

    // Kind 15: the recorder keeps the error that stopped the configuring.
    @Override
    public void onFailure(Throwable t) {
        if (kind != 15) {
            throw new IllegalStateException("Unknown kind " + kind);
        }
        ((RecorderState) first).recorder.configureError = t;
    }
}
