// Stand-in for the timebase and settings a video surface request is served with.
package video;

public class VideoConfig {
    public final int timebase;

    public VideoConfig(int timebase) {
        this.timebase = timebase;
    }
}
