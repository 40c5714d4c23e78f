// Stand-in for a preview drawn into a SurfaceView, with the callback that serves surface requests from it.
package preview;

import android.view.SurfaceView;

public class SurfaceViewImpl {
    public final SurfaceView surfaceView;
    public final SurfaceCallback surfaceCallback;

    public SurfaceViewImpl(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        this.surfaceCallback = new SurfaceCallback(this);
        surfaceView.getHolder().addCallback(surfaceCallback);
    }
}
