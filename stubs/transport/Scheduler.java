// Stand-in for a synchronization guard: runs each critical section alone.
package transport;

public class Scheduler {
    private final Object lock = new Object();

    public void runCriticalSection(Runnable section) {
        synchronized (lock) {
            section.run();
        }
    }
}
