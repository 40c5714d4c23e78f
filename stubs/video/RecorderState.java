// Stand-in for a recorder's state holder, through which tasks reach the recorder.
package video;

public class RecorderState {
    public final VideoEncoder recorder;

    public RecorderState(VideoEncoder recorder) {
        this.recorder = recorder;
    }
}
