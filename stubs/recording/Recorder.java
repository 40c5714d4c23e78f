// Stand-in for a video recorder's ending of a recording: the active one, stored errors, and finishRecording.
package recording;

public class Recorder {
    public Object activeRecording;
    public Throwable lastError;
    public int pendingError;
    public Throwable pendingCause;
    // How the last recording finished: its error code (0 none) and cause.
    public int finishedError = -1;
    public Throwable finishedCause;

    public void finishRecording(int error, Throwable cause) {
        finishedError = error;
        finishedCause = cause;
        activeRecording = null;
    }
}
