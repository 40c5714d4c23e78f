// Stand-in for a synchronization guard: runs each critical section alone.
package Z3;

public class Scheduler {
    private final Object lock = new Object();

    public void runCriticalSection(Runnable section) {
        synchronized (lock) {
            section.run();
        }
    }
}
