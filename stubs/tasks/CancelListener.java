// Stand-in for a task listener told when the task is cancelled.
package tasks;

public interface CancelListener {
    void onCanceled();
}
