// Stand-in for an audio stream's recording callback: keeps whether the system silenced the stream's recording.
package audiosource;

import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;

import java.util.List;

public class RecordingCallback extends AudioManager.AudioRecordingCallback {
    private final AudioStream stream;

    public RecordingCallback(AudioStream stream) {
        this.stream = stream;
    }

    @Override
    public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
        int session = stream.audioRecord.getAudioSessionId();
        for (AudioRecordingConfiguration config : configs) {
            if (config.getClientAudioSessionId() == session) {
                stream.silenced = config.isClientSilenced();
                return;
            }
        }
    }
}
