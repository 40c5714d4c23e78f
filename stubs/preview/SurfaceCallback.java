// Stand-in for the surface holder callback that hands a SurfaceView's surface to the pending surface request.
package preview;

import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import app.dispatch.VideoSource;

public class SurfaceCallback implements SurfaceHolder.Callback {
    public final SurfaceViewImpl owner;
    public VideoSource surfaceRequest;
    // Told when the provided surface is no longer in use.
    public Runnable listener;
    public Size targetSize;
    public Size currentSize;
    public boolean surfaceProvided;
    // The surface went away while a request was served; the next request is released, not served.
    public boolean pendingRelease;

    public SurfaceCallback(SurfaceViewImpl owner) {
        this.owner = owner;
    }

    // A request not yet served is released and forgotten.
    public void clearRequest() {
        if (surfaceRequest != null && !surfaceProvided) {
            surfaceRequest.release();
        }
        surfaceRequest = null;
    }

    // Serves the request when the current surface has the target size.
    public boolean tryToComplete() {
        Surface surface = owner.surfaceView.getHolder().getSurface();
        if (surfaceProvided || surfaceRequest == null || targetSize == null || !targetSize.equals(currentSize)
            || surface == null) {
            return false;
        }
        surfaceRequest.provideSurface(surface);
        surfaceProvided = true;
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        currentSize = new Size(width, height);
        tryToComplete();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (surfaceProvided) {
            pendingRelease = true;
            if (listener != null) {
                listener.run();
            }
        }
        surfaceProvided = false;
        currentSize = null;
    }
}
