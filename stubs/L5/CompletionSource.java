// Stand-in for the shrunk form of TaskCompletionSource: the side that completes a play-services Task.
package L5;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class CompletionSource {
    private final TaskCompletionSource<Object> source = new TaskCompletionSource<>();

    public void setResult(Object result) {
        source.setResult(result);
    }

    public Task<Object> getTask() {
        return source.getTask();
    }
}
