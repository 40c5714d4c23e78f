// Stand-in for the owner of an audio stream, through which tasks reach the stream.
package audiosource;

public class AudioStreamHolder {
    public final AudioStream audioStream;

    public AudioStreamHolder(AudioStream audioStream) {
        this.audioStream = audioStream;
    }
}
