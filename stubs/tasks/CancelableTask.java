// Stand-in for a task library's cancellable Task: a Task whose cancelled flag its owner sets.
package tasks;

public abstract class CancelableTask implements Task {
    public volatile boolean cancelled;
}
