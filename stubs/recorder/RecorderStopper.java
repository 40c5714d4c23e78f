// Stand-in for a callback that stops a recording.
package recorder;

public interface RecorderStopper {
    void stop();
}
