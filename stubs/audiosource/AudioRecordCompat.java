// Stand-in for the AudioRecord compat helper: (un)registers recording callbacks, which exist from API 29.
package audiosource;

import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Build;

import java.util.concurrent.Executor;

public final class AudioRecordCompat {
    private AudioRecordCompat() {
    }

    public static void registerCallback(AudioRecord record, Executor executor,
                                        AudioManager.AudioRecordingCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            record.registerAudioRecordingCallback(executor, callback);
        }
    }

    public static void unregisterCallback(AudioRecord record, AudioManager.AudioRecordingCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            record.unregisterAudioRecordingCallback(callback);
        }
    }
}
