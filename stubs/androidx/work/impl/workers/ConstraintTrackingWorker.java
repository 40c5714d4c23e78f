// Stand-in for WorkManager's ConstraintTrackingWorker with the fields the fragment uses (the build
// leaves the library's own class off the class path): it runs the worker named in its input data
// once that worker's constraints are met. V parameters, W lock, X constraints unmet, Y result, Z delegate.
package androidx.work.impl.workers;

import android.content.Context;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.m_2;
import androidx.work.n_2;
import androidx.work.impl.constraints.ConstraintsState;
import androidx.work.impl.constraints.OnConstraintsStateChangedListener;
import androidx.work.impl.model.WorkSpec;
import app.tasks.TaskDispatcher;
import com.google.common.util.concurrent.ListenableFuture;
import futures.ResultFuture;

public class ConstraintTrackingWorker extends ListenableWorker implements OnConstraintsStateChangedListener {
    public final WorkerParameters V;
    public final Object W = new Object();
    public volatile boolean X;
    public final ResultFuture<ListenableWorker.Result> Y = new ResultFuture<>();
    public ListenableWorker Z;

    public ConstraintTrackingWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        V = workerParameters;
    }

    // Y may hold m_2 or n_2; WorkManager knows failure and retry only by its own result classes,
    // so the future handed to it carries those. Cancelling that future cancels Y.
    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        ResultFuture<ListenableWorker.Result> result = new ResultFuture<>();
        Y.addListener(() -> {
            if (Y.value instanceof m_2) {
                result.set(ListenableWorker.Result.failure());
            } else if (Y.value instanceof n_2) {
                result.set(ListenableWorker.Result.retry());
            } else {
                result.setFuture(Y);
            }
        }, Runnable::run);
        result.addListener(() -> {
            if (result.isCancelled()) {
                Y.cancel(true);
            }
        }, Runnable::run);
        getBackgroundExecutor().execute(new TaskDispatcher(this, 9));
        return result;
    }

    @Override
    public void onStopped() {
        ListenableWorker delegate = Z;
        if (delegate != null && !delegate.isStopped()) {
            delegate.stop(getStopReason());
        }
    }

    @Override
    public void onConstraintsStateChanged(WorkSpec workSpec, ConstraintsState state) {
        if (state instanceof ConstraintsState.ConstraintsNotMet) {
            synchronized (W) {
                X = true;
            }
        }
    }
}
