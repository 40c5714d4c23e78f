// Stand-in for WorkManager's WorkManagerTaskExecutor: the task executor, with its coroutine dispatcher.
package executor;

import androidx.work.impl.utils.taskexecutor.SerialExecutor;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;
import java.util.concurrent.Executor;
import kotlinx.coroutines.CoroutineDispatcher;

public final class WorkTaskExecutor implements TaskExecutor {
    private final TaskExecutor executor;

    public WorkTaskExecutor(TaskExecutor executor) {
        this.executor = executor;
    }

    @Override
    public Executor getMainThreadExecutor() {
        return executor.getMainThreadExecutor();
    }

    @Override
    public SerialExecutor getSerialTaskExecutor() {
        return executor.getSerialTaskExecutor();
    }

    public CoroutineDispatcher getDispatcher() {
        return executor.getTaskCoroutineDispatcher();
    }
}
