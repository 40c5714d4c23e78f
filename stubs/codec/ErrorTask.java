// Stand-in for a merged task class picked by kind; kind 1 tells an encoder's listener it was stopped.
package codec;

public class ErrorTask implements Runnable {
    private final Object target;
    private final int kind;

    public ErrorTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 1) {
            throw new IllegalStateException("Unknown kind " + kind);
        }
        ((CodecErrorListener) target).onError(new CodecError("The encoder was stopped", null));
    }
}
