// Stand-in for a job that runs its work on each pass and is disposed by the first pass after a stop request.
package jobs;

public class DisposableJob {
    private final Runnable work;
    public volatile boolean stopRequested;
    public volatile boolean disposed;

    public DisposableJob(Runnable work) {
        this.work = work;
    }

    public synchronized void process() {
        if (disposed) {
            return;
        }
        if (stopRequested) {
            disposed = true;
            return;
        }
        work.run();
    }
}
