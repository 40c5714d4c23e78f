// Stand-in for WorkManager's WorkConstraintsTracker.listen: tells the listener each time a
// WorkSpec's constraints change, until the returned job is cancelled.
package scheduling;

import androidx.work.impl.constraints.OnConstraintsStateChangedListener;
import androidx.work.impl.constraints.WorkConstraintsTrackerKt;
import androidx.work.impl.model.WorkSpec;
import constraints.ConstraintChecker;
import coroutines.CoroutineJob;
import kotlinx.coroutines.CoroutineDispatcher;

public final class TaskScheduler {
    private TaskScheduler() {
    }

    public static CoroutineJob listen(ConstraintChecker checker, WorkSpec spec, CoroutineDispatcher dispatcher,
            OnConstraintsStateChangedListener listener) {
        return new CoroutineJob(WorkConstraintsTrackerKt.listen(checker.tracker, spec, dispatcher, listener));
    }
}
