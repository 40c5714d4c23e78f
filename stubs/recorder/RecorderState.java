// Stand-in for CameraX's Recorder as its setupVideo retry reads it: the recorder state that
// DispatchRunnable kind 8 sets video up on (video.RecorderState), with whether the retry was cancelled,
// the retry count, the video encoder, and the surface request and config to set up again.
package recorder;

import video.VideoConfig;
import video.VideoEncoder;
import app.dispatch.VideoSource;

public class RecorderState extends video.RecorderState {
    public boolean cancelled;
    public int retryCount;
    public EncoderHandle encoder;
    public VideoSource source;
    public VideoConfig config;

    public RecorderState(VideoEncoder recorder) {
        super(recorder);
    }
}
