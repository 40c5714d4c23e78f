// Stand-in for CameraX's Recorder as its setupVideo retry reads it: whether it was cancelled, the
// retry count, the video encoder, and the surface request and config to set up again.
package recorder;

public class RecorderState {
    public boolean cancelled;
    public int retryCount;
    public EncoderHandle encoder;
    public Object source;
    public Object config;
}
