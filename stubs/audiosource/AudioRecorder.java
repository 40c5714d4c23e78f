// Stand-in for an audio source: its state code (1 configured, 2 started, 3 released) and its callback.
package audiosource;

import callbacks.ObserverHolder;
import concurrent.SerialExecutor;

public class AudioRecorder {
    public int state = 1;
    public SerialExecutor callbackExecutor;
    public ObserverHolder callback;
}
