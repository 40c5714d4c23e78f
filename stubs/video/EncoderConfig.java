// Stand-in for a video encoder configuration: mime type, size and bit rate.
package video;

public class EncoderConfig {
    public final String mimeType;
    public final int width;
    public final int height;
    public final int bitRate;

    public EncoderConfig(String mimeType, int width, int height, int bitRate) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.bitRate = bitRate;
    }
}
