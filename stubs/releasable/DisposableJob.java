// Stand-in for a job that can be released; once released it stays so.
package releasable;

public class DisposableJob {
    private volatile boolean released;

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
