// Stand-in for WorkManagerImpl as the fragment reaches it: the database, constraint trackers and
// task executor of the real WorkManager.
package workmanager;

import android.content.Context;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;
import executor.WorkTaskExecutor;

public final class WorkManagerInstance {
    private final WorkManagerImpl impl;

    private WorkManagerInstance(WorkManagerImpl impl) {
        this.impl = impl;
    }

    public static WorkManagerInstance getInstance(Context context) {
        return new WorkManagerInstance(WorkManagerImpl.getInstance(context));
    }

    public WorkDefinitionDatabase getDatabase() {
        return new WorkDefinitionDatabase(impl.getWorkDatabase());
    }

    public Trackers getTrackers() {
        return impl.getTrackers();
    }

    public TaskExecutor getTaskExecutor() {
        return new WorkTaskExecutor(impl.getWorkTaskExecutor());
    }
}
