// Stand-in for the listener told that a task was cancelled.
package tasks;

public interface CanceledListener {
    void onCanceled();
}
