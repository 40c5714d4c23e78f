// Stand-in for CameraX's camera state machine as the fragment drives it: its state code, opening
// and reset.
package camera;

public class StateMachine {
    public static final int INITIALIZED = 0;
    public static final int REOPENING = 4;
    public static final int OPENING = 5;
    public static final int ERROR = 9;

    public volatile int state = INITIALIZED;
    // Opens attempted in a row by scheduled reopens.
    public int reopenAttempts;

    // Starts opening the camera; an open not made by a scheduled reopen starts the count afresh.
    public void tryOpen(boolean fromScheduledReopen) {
        reopenAttempts = fromScheduledReopen ? reopenAttempts + 1 : 0;
        state = OPENING;
    }

    public void reset() {
        reopenAttempts = 0;
        state = INITIALIZED;
    }
}
