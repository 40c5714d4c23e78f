/*
 * A request for a surface to draw video into at a given resolution. It is serviced once its surface
 * future is done: a surface has been provided, or the completer was given null. Releasing it says no
 * surface will come from the one who released it.
 */
package app.dispatch;

import android.util.Size;
import android.view.Surface;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;

public class VideoSource {
    private final Size resolution;
    private volatile boolean released;
    public CallbackToFutureAdapter.Completer<Surface> completer;
    public final ListenableFuture<Surface> surfaceFuture;

    public VideoSource(Size resolution) {
        this.resolution = resolution;
        this.surfaceFuture = CallbackToFutureAdapter.getFuture(c -> {
            completer = c;
            return "SurfaceRequest " + resolution;
        });
    }

    public Size getResolution() {
        return resolution;
    }

    public void provideSurface(Surface surface) {
        completer.set(surface);
    }

    public boolean isServiced() {
        return surfaceFuture.isDone();
    }

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
