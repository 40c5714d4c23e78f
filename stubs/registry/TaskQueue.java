// Stand-in for a task queue: process runs the queued tasks in order; a pass that sees a stop
// request drops what is left and releases the queue.
package registry;

import java.util.ArrayDeque;

public class TaskQueue {
    public final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    public volatile boolean stopRequested;
    public volatile boolean released;

    public void process() {
        while (true) {
            Runnable next;
            synchronized (this) {
                if (stopRequested) {
                    tasks.clear();
                    released = true;
                    return;
                }
                next = tasks.poll();
            }
            if (next == null) {
                return;
            }
            next.run();
        }
    }
}
