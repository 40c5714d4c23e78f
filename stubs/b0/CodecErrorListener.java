// Stand-in for the callback an encoder reports its errors to.
package b0;

public interface CodecErrorListener {
    void onError(CodecError error);
}
