// Stand-in for CameraX's Recorder as its setupVideo retry reads it: the recorder state that
// DispatchRunnable kind 8 sets video up on (U.RecorderState), with whether the retry was cancelled,
// the retry count, the video encoder, and the surface request and config to set up again.
package recorder;

import D.VideoConfig;
import U.VideoEncoder;
import app.dispatch.VideoSource;

public class RecorderState extends U.RecorderState {
    public boolean cancelled;
    public int retryCount;
    public EncoderHandle encoder;
    public VideoSource source;
    public VideoConfig config;

    public RecorderState(VideoEncoder recorder) {
        super(recorder);
    }
}
