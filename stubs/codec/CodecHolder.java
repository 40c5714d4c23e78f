// Stand-in for the owner of an encoder, through which tasks reach the codec.
package codec;

public class CodecHolder {
    public final CodecWrapper codec;

    public CodecHolder(CodecWrapper codec) {
        this.codec = codec;
    }
}
