// Stand-in for the switch map the compiler builds over an audio source's state codes: STARTED is
// case 1, RELEASED case 2, CONFIGURED case 3, any other code 0.
package camera;

import audio.AudioRecorder;

public final class StateCodes {
    private StateCodes() {
    }

    public static int indexOf(int state) {
        switch (state) {
            case AudioRecorder.STARTED:
                return 1;
            case AudioRecorder.RELEASED:
                return 2;
            case AudioRecorder.CONFIGURED:
                return 3;
            default:
                return 0;
        }
    }
}
