// Stand-in for an audio stream over an AudioRecord: started flag, release check, callback and recording callback.
package audiosource;

import android.media.AudioRecord;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioStream {
    public final AtomicBoolean started = new AtomicBoolean();
    public final AudioRecord audioRecord;
    public Object callback;
    public Executor callbackExecutor;
    public RecordingCallback recordingCallback;
    // Whether the system silenced this stream's recording, as last reported.
    public volatile boolean silenced;
    private final AtomicBoolean released = new AtomicBoolean();

    public AudioStream(AudioRecord audioRecord) {
        this.audioRecord = audioRecord;
    }

    public void release() {
        if (released.compareAndSet(false, true)) {
            audioRecord.release();
        }
    }

    public void checkNotReleased() {
        if (released.get()) {
            throw new IllegalStateException("AudioStream has been released.");
        }
    }
}
