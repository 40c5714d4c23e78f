// Stand-in for WorkManager's ConstraintTrackingWorker with the fields the fragment uses (the build
// leaves the library's own class off the class path): it runs the worker named in its input data
// once that worker's constraints are met.
package androidx.work.impl.workers;

import android.content.Context;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.constraints.ConstraintsState;
import androidx.work.impl.constraints.OnConstraintsStateChangedListener;
import androidx.work.impl.model.WorkSpec;
import app.tasks.TaskDispatcher;
import com.google.common.util.concurrent.ListenableFuture;
import futures.ResultFuture;

public class ConstraintTrackingWorker extends ListenableWorker implements OnConstraintsStateChangedListener {
    public final WorkerParameters workerParameters;
    public final Object lock = new Object();
    public volatile boolean areConstraintsUnmet;
    public final ResultFuture<ListenableWorker.Result> future = new ResultFuture<>();
    public ListenableWorker delegate;

    public ConstraintTrackingWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        this.workerParameters = workerParameters;
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        getBackgroundExecutor().execute(new TaskDispatcher(this, 9));
        return future;
    }

    @Override
    public void onStopped() {
        ListenableWorker delegate = this.delegate;
        if (delegate != null && !delegate.isStopped()) {
            delegate.stop(getStopReason());
        }
    }

    @Override
    public void onConstraintsStateChanged(WorkSpec workSpec, ConstraintsState state) {
        if (state instanceof ConstraintsState.ConstraintsNotMet) {
            synchronized (lock) {
                areConstraintsUnmet = true;
            }
        }
    }
}
