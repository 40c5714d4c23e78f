// Stand-in for a task library's completion listener, told when a Task has finished.
package tasks;

public interface CompleteListener {
    void onComplete(Task task);
}
