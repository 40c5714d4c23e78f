// Stand-in for the shrinker's merged Executor class, whose index picks the executor; index 6 is
// WorkManager's SynchronousExecutor (runs the task on the calling thread), the only one used.
package dispatch;

import java.util.concurrent.Executor;

public final class IndexedExecutor implements Executor {
    private final int index;

    public IndexedExecutor(int index) {
        this.index = index;
    }

    @Override
    public void execute(Runnable command) {
        if (index != 6) {
            throw new IllegalStateException("No executor for index " + index);
        }
        command.run();
    }
}
