// Stand-in for a task library's Task: the outcome of finished work, handed in by its owner.
package tasks;

public interface Task {
    boolean isSuccessful();

    // The value on success; the error on failure.
    Object getResult();
}
