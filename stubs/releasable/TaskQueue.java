// Stand-in for a task queue that can be released; once released it stays so.
package releasable;

public class TaskQueue {
    private volatile boolean released;

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
