// Stand-in for a merged task class picked by kind; kind 22 tells an observer a value.
package observers;


public class ListenerTask implements Runnable {
    private final Object target;
    private final Object value;
    private final int kind;

    public ListenerTask(Object target, Object value, int kind) {
        this.target = target;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 22) {
            throw new IllegalStateException("Unknown kind " + kind);
        }
        ((StateObserver) target).onNewData(value);
    }
}
