/* Stand-in for an encoder over a MediaCodec. State codes: 1 not started, 2 started, 3 paused, 4 stopping,
 * 5 pending start, 6 pending start paused, 7 pending release, 8 error, 9 released. */
package codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

public class CodecWrapper {
    public int state = 1;
    public final String tag;
    // A SurfaceCodec when the encoder takes its input from a surface.
    public final Object input;
    public boolean skipFlush;
    public final MediaCodec mediaCodec;
    public boolean isFlushed;
    private final MediaFormat format;

    // The codec is configured with format as an encoder.
    public CodecWrapper(String tag, Object input, MediaCodec mediaCodec, MediaFormat format) {
        this.tag = tag;
        this.input = input;
        this.mediaCodec = mediaCodec;
        this.format = format;
        configure();
    }

    private void configure() {
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    public void setState(int state) {
        this.state = state;
    }

    // A flushed codec resumes; any other is started afresh.
    public void start() {
        mediaCodec.start();
        isFlushed = false;
        state = 2;
    }

    public void pause() {
        state = 3;
    }

    // Back to configured, as after construction.
    public void reset() {
        mediaCodec.reset();
        configure();
    }

    public void release() {
        mediaCodec.release();
        state = 9;
    }
}
