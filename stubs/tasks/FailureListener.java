// Stand-in for a task listener told when the task fails, with the exception it failed with.
package tasks;

public interface FailureListener {
    void onFailure(Exception e);
}
