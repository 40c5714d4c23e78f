// Stand-in for CameraX's AudioSource as the fragment stops it: its state code and whether it records.
package audio;

public class AudioRecorder {
    public static final int CONFIGURED = 1;
    public static final int STARTED = 2;
    public static final int RELEASED = 3;

    private volatile int state = CONFIGURED;
    public volatile boolean recording;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void stopRecording() {
        recording = false;
    }
}
