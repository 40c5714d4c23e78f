// Stand-in for an encoder error: a message and the cause.
package codec;

public class CodecError extends Exception {
    public CodecError(String message, Throwable cause) {
        super(message, cause);
    }
}
