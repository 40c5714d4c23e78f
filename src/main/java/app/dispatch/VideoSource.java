/*
 * A request for a surface to draw video into at a given resolution. It is serviced once a surface
 * has been provided.
 */
package app.dispatch;

import android.util.Size;
import android.view.Surface;

public class VideoSource {
    private final Size resolution;
    private Surface surface;

    public VideoSource(Size resolution) {
        this.resolution = resolution;
    }

    public Size getResolution() {
        return resolution;
    }

    public void provideSurface(Surface surface) {
        this.surface = surface;
    }

    public boolean isServiced() {
        return surface != null;
    }
}
