/*
 * Tests TaskDispatcher, whose run performs one action on its single target chosen by an integer
 * kind: calling a member, completing or cancelling, state-dependent transitions, view changes,
 * recorder retry and stop, and constraint tracking for WorkManager. The run helper builds a
 * dispatcher and runs it at once. Stubs record strings in calls, and each test checks their order.
 * The worker helper builds ConstraintTrackingWorker instances on direct executors; the last test
 * installs a test WorkManager as the global delegate and clears it in finally so other tests never
 * see it.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import androidx.work.impl.workers.ConstraintTrackingWorker;
import app.dispatch.DispatchRunnable;
import app.dispatch.MapHolder;
import app.dispatch.ModuleHolder;
import app.dispatch.PendingWorkHandle;
import app.dispatch.Startable;
import app.dispatch.Stoppable;
import audio.AudioRecorder;
import camera.StateListener;
import camera.StateMachine;
import com.facebook.react.modules.appearance.AppearanceModule;
import com.facebook.react.modules.devloading.DevLoadingModule;
import com.facebook.react.uimanager.UIManagerModule;
import com.google.android.material.carousel.CarouselLayoutManager;
import com.swmansion.worklets.AndroidUIScheduler;
import completion.CallbackHolder;
import completion.CancellableFuture;
import control.ControllerHolder;
import expo.modules.devmenu.fab.MovableFloatingActionButton;
import holders.PlayerHolder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import jobs.DisposableJob;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import media.Releasable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import recorder.EncoderHandle;
import recorder.RecorderState;
import recorder.RecorderStopper;
import refresh.Refreshable;
import registry.ComponentRef;
import registry.RegistryMap;
import registry.Subscription;
import registry.TaskQueue;
import timing.TimeMachineHost;
import views.ViewController;
import workdb.ResultHolder;

@RunWith(RobolectricTestRunner.class)
public class TaskDispatcherTest {
    /**
     * The input Data key that names the delegate worker class.
     */
    private static final String CLASS_NAME = "androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME";
    private final List<String> calls = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Public and static with a (Context, WorkerParameters) constructor so WorkManager's default
     * factory can create it by reflection.
     */
    public static class Delegate extends Worker {
        public Delegate(Context context, WorkerParameters parameters) {
            super(context, parameters);
        }

        @Override
        public Result doWork() {
            return Result.success();
        }
    }

    private static void run(Object target, int kind) {
        new TaskDispatcher(target, kind).run();
    }

    @Test
    public void callKindsReachTheirTargetsMember() {
        run((Startable) () -> calls.add("start"), 2);
        run((Refreshable) () -> calls.add("refresh"), 14);
        run((TimeMachineHost) () -> calls.add("tick"), 15);
        run((Subscription) () -> calls.add("close"), 16);
        run((Stoppable) () -> calls.add("stop"), 18);
        run((Releasable) () -> calls.add("release"), 19);
        run((RecorderStopper) () -> calls.add("stopRecorder"), 27);
        // Kind 12 runs the Runnable, which records the thread priority in effect; the expected
        // value is -16.
        run((Runnable) () -> calls.add("run " + Process.getThreadPriority(Process.myTid())), 12);
        PlayerHolder player = new PlayerHolder();
        player.controller = new ControllerHolder(() -> calls.add("update"));
        ModuleHolder module = new ModuleHolder();
        module.holder = player;
        // Kind 4 goes from the module to its player holder's controller and calls its update.
        run(module, 4);
        RegistryMap map = new RegistryMap();
        map.put("a", () -> calls.add("entry"));
        MapHolder mapHolder = new MapHolder();
        mapHolder.registry = map;
        // Kinds 20 and 22 both call the entries of a registry map, reached through a MapHolder or
        // a PlayerHolder.
        run(mapHolder, 20);
        player.registry = map;
        run(player, 22);
        assertEquals(List.of("start", "refresh", "tick", "close", "stop", "release", "stopRecorder", "run -16",
                "update", "entry", "entry"), calls);
    }

    @Test
    public void completionKindsCompleteOrCancel() {
        CallbackHolder completer = new CallbackHolder();
        PendingCompletion owner = new PendingCompletion(completer);
        // Kind 0 completes the future and clears the owner's completer, so a second run with a
        // null completer does nothing and does not throw.
        run(owner, 0);
        assertTrue(completer.future.isDone());
        assertNull(owner.completer);
        run(owner, 0);
        ComponentRef ref = new ComponentRef();
        ref.completer = new CallbackHolder();
        // Kind 28 completes the referenced completer, kind 7 cancels the future and kind 10
        // cancels the coroutine Job.
        run(ref, 28);
        assertTrue(((CallbackHolder) ref.completer).future.isDone());
        CancellableFuture future = new CancellableFuture();
        run(future, 7);
        assertTrue(future.isCancelled());
        Job job = JobKt.Job(null);
        run(job, 10);
        assertTrue(job.isCancelled());
    }

    @Test
    public void pendingResultIsDeliveredOnceUnderTheLock() {
        PendingWorkHandle[] handle = new PendingWorkHandle[1];
        List<Object> delivered = new ArrayList<>();
        // The delivery callback asserts it runs while the handle's lock is held.
        handle[0] = new PendingWorkHandle(result -> {
            assertTrue(Thread.holdsLock(handle[0].lock));
            delivered.add(result);
        });
        // The pending runnable is itself a kind-1 dispatcher; running it delivers the result and
        // clears the field, so the later run delivers nothing more.
        handle[0].pendingRunnable = new TaskDispatcher(handle[0], 1);
        handle[0].pendingResult = "result";
        handle[0].pendingRunnable.run();
        run(handle[0], 1);
        assertEquals(List.of("result"), delivered);
        assertNull(handle[0].pendingRunnable);
    }

    @Test
    public void stateKindsActOnlyInTheirState() {
        StateMachine machine = new StateMachine();
        machine.state = StateMachine.REOPENING;
        // Kind 5 moves a reopening machine to OPENING; kind 6 leaves OPENING as it is.
        run(new StateListener(machine), 5);
        assertEquals(StateMachine.OPENING, machine.state);
        holders.ValueHolder holder = new holders.ValueHolder();
        holder.value = machine;
        run(holder, 6);
        assertEquals(StateMachine.OPENING, machine.state);
        machine.state = StateMachine.ERROR;
        // From ERROR, kind 5 followed by kind 6 ends at INITIALIZED.
        run(new StateListener(machine), 5);
        run(holder, 6);
        assertEquals(StateMachine.INITIALIZED, machine.state);

        AndroidUIScheduler scheduler = new AndroidUIScheduler();
        scheduler.uiJobs.add(() -> calls.add("ui"));
        // Kind 11 runs the queued UI jobs while the scheduler is active; after active is cleared,
        // the new job is not run.
        run(scheduler, 11);
        scheduler.active.set(false);
        scheduler.uiJobs.add(() -> calls.add("inactive"));
        run(scheduler, 11);
        TaskQueue queue = new TaskQueue();
        queue.tasks.add(() -> calls.add("queued"));
        // Kind 17 releases the queue and kind 21 disposes the job without running their tasks, so
        // "ui" is the only entry.
        run(queue, 17);
        assertTrue(queue.released);
        DisposableJob job = new DisposableJob(() -> calls.add("work"));
        run(job, 21);
        assertTrue(job.disposed);
        assertEquals(List.of("ui"), calls);
    }

    @Test
    public void viewKindsReachTheirTargets() {
        // Kind 3 with "dark" sets the default night mode to 2.
        run("dark", 3);
        assertEquals(2, AppearanceModule.defaultNightMode);
        DevLoadingModule loading = new DevLoadingModule();
        loading.showing = true;
        // Kind 8 hides the loading view.
        run(loading, 8);
        assertFalse(loading.showing);
        UIManagerModule uiManager = new UIManagerModule();
        uiManager.getUIImplementation().pendingOperations.add(() -> calls.add("op"));
        // Kind 13 runs the UI implementation's pending operations.
        run(uiManager, 13);
        assertEquals(List.of("op"), calls);
        View view = new View(context);
        // Kind 23 invalidates the controller's view.
        run(new ViewController(view), 23);
        assertTrue(shadowOf(view).wasInvalidated());
        FrameLayout parent = new FrameLayout(context);
        MovableFloatingActionButton button = new MovableFloatingActionButton(context);
        parent.addView(button);
        // The parent is 300 wide and the button 50, so kind 24 moves the button from x 200 to 300
        // - 50 = 250.
        parent.layout(0, 0, 300, 100);
        button.layout(0, 0, 50, 50);
        button.setX(200f);
        run(button, 24);
        assertEquals(250f, button.getX(), 0f);
        CarouselLayoutManager carousel = new CarouselLayoutManager();
        carousel.keylineState = "keylines";
        // Kind 25 clears the carousel's keyline state.
        run(carousel, 25);
        assertNull(carousel.keylineState);
    }

    @Test
    public void recorderRetryResetsTheEncoderThenSetsUpAgain() {
        List<Runnable> queued = new ArrayList<>();
        RecorderState state = new RecorderState(null);
        // The encoder queues posted work in a list instead of running it, so the test can step
        // through each stage.
        state.encoder = new EncoderHandle(queued::add);
        ResultHolder holder = new ResultHolder();
        holder.value = state;
        // Kind 26 queues a reset; running it resets the encoder once and queues a kind-8
        // DispatchRunnable on the same state.
        run(holder, 26);
        queued.remove(0).run();
        assertEquals(1, state.encoder.resets);
        DispatchRunnable next = (DispatchRunnable) queued.remove(0);
        assertEquals(8, next.getKind());
        assertSame(state, next.getFirst());
        state.cancelled = true;
        // Once the state is cancelled, kind 26 queues nothing.
        run(holder, 26);
        assertTrue(queued.isEmpty());
    }

    @Test
    public void otherKindsStopAStartedRecorderOnly() {
        AudioRecorder recorder = new AudioRecorder();
        recorder.setState(AudioRecorder.STARTED);
        recorder.recording = true;
        // Kind 29 stops a started recorder: it returns to CONFIGURED and stops recording.
        run(recorder, 29);
        assertEquals(AudioRecorder.CONFIGURED, recorder.getState());
        assertFalse(recorder.recording);
        recorder.recording = true;
        // Kind -1 on a configured recorder and kind 99 on a released one change nothing; a warning
        // is logged under the AudioSource tag.
        run(recorder, -1);
        assertTrue(recorder.recording);
        recorder.setState(AudioRecorder.RELEASED);
        run(recorder, 99);
        assertEquals(AudioRecorder.RELEASED, recorder.getState());
        assertTrue(recorder.recording);
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("AudioSource").get(0).type);
    }

    private ConstraintTrackingWorker worker(UUID id, String className) {
        Data.Builder data = new Data.Builder();
        // A null class name leaves the key out of the input data.
        if (className != null) {
            data.putString(CLASS_NAME, className);
        }
        Executor direct = Runnable::run;
        WorkerParameters parameters = new WorkerParameters(id, data.build(), List.of(),
                new WorkerParameters.RuntimeExtras(), 0, 0, direct, new WorkManagerTaskExecutor(direct),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        return new ConstraintTrackingWorker(context, parameters);
    }

    @Test
    public void constraintTrackingFailsWithoutADelegate() throws Exception {
        ConstraintTrackingWorker noName = worker(UUID.randomUUID(), null);
        // Kind 9 with no class name, or with a class that cannot be found, completes with failure
        // and creates no delegate; a future that is already cancelled also leaves the delegate
        // null.
        run(noName, 9);
        assertEquals(ListenableWorker.Result.failure(), noName.future.get());
        ConstraintTrackingWorker missing = worker(UUID.randomUUID(), "no.such.Worker");
        run(missing, 9);
        assertNull(missing.delegate);
        assertEquals(ListenableWorker.Result.failure(), missing.future.get());
        ConstraintTrackingWorker cancelled = worker(UUID.randomUUID(), Delegate.class.getName());
        cancelled.future.cancel(false);
        run(cancelled, 9);
        assertNull(cancelled.delegate);
    }

    @Test
    public void constraintTrackingRunsTheDelegateOnlyWhenConstraintsAreMet() throws Exception {
        Executor direct = Runnable::run;
        // The test WorkManager uses direct executors and is installed as the global delegate,
        // which the worker uses to look up its work spec.
        WorkManagerImpl manager = WorkManagerImplExtKt.createTestWorkManager(context,
                new Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build(),
                new WorkManagerTaskExecutor(direct));
        WorkManagerImpl.setDelegate(manager);
        try {
            OneTimeWorkRequest free = new OneTimeWorkRequest.Builder(Delegate.class).build();
            OneTimeWorkRequest charging = new OneTimeWorkRequest.Builder(Delegate.class)
                    .setConstraints(new Constraints.Builder().setRequiresCharging(true).build()).build();
            // Both specs are stored so the worker can read each one's constraints by id.
            manager.getWorkDatabase().workSpecDao().insertWorkSpec(free.getWorkSpec());
            manager.getWorkDatabase().workSpecDao().insertWorkSpec(charging.getWorkSpec());

            ConstraintTrackingWorker met = worker(free.getId(), Delegate.class.getName());
            // With no constraints, startWork runs the delegate and returns success.
            assertEquals(ListenableWorker.Result.success(), met.startWork().get());
            ConstraintTrackingWorker unmet = worker(charging.getId(), Delegate.class.getName());
            // With unmet charging constraints the delegate is created but the result is retry; an
            // id with no stored spec fails.
            run(unmet, 9);
            assertTrue(unmet.delegate instanceof Delegate);
            assertEquals(ListenableWorker.Result.retry(), unmet.future.get());
            ConstraintTrackingWorker unknown = worker(UUID.randomUUID(), Delegate.class.getName());
            run(unknown, 9);
            assertEquals(ListenableWorker.Result.failure(), unknown.future.get());
        } finally {
            WorkManagerImpl.setDelegate(null);
        }
    }
}
