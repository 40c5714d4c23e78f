// Stand-in for a video encoder session: its state code, the surface request it serves and its futures.
package video;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import app.dispatch.VideoSource;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

public class EncoderSession {
    // State codes: 1 not initialized, 2 initializing, 3 pending release, 4 ready, 5 released.
    public int state = 1;
    public VideoSource surfaceRequest;
    public ListenableFuture<Object> releaseFuture;
    public ListenableFuture<Object> closeFuture;
    public CallbackToFutureAdapter.Completer<Object> releaseCompleter;
    public CallbackToFutureAdapter.Completer<Object> closeCompleter;
    public Object encoder;
    public final Object encoderFactory;
    public final Executor sequentialExecutor;
    public final Executor executor;

    public EncoderSession(Object encoderFactory, Executor sequentialExecutor, Executor executor) {
        this.encoderFactory = encoderFactory;
        this.sequentialExecutor = sequentialExecutor;
        this.executor = executor;
    }

    @Override
    public String toString() {
        return "EncoderSession@" + Integer.toHexString(hashCode()) + "{state=" + state + "}";
    }
}
