// Stand-in for an encoder's surface input: the surface the encoder reads frames from.
package codec;

import android.view.Surface;

public class SurfaceCodec {
    public final Surface surface;

    public SurfaceCodec(Surface surface) {
        this.surface = surface;
    }
}
