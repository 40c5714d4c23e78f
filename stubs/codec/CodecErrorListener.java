// Stand-in for the callback an encoder reports its errors to.
package codec;

public interface CodecErrorListener {
    void onError(CodecError error);
}
