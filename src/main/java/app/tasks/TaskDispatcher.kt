/*
 * Runs one of many small deferred actions, chosen by an integer kind, on a single target object,
 * and is meant to be posted to an executor or attached as a future listener. Each branch casts
 * target to the type that kind expects, so a kind paired with the wrong object fails at the cast
 * with a ClassCastException. Instances share no state with each other; all effects go through the
 * target's own fields, locks and methods. Kinds 0 through 28 have their own branches, and every
 * other value treats target as an AudioRecorder. Kind 9 itself creates a kind 10 instance, which
 * cancels the constraint-listening job once the worker's future completes.
 */
package app.tasks

import audio.AudioRecorder
import camera.StateCodes
import camera.StateListener
import camera.StateMachine
import completion.CallbackHolder
import completion.CancellableFuture
import control.ControllerHolder
import futures.FutureSentinel
import holders.PlayerHolder
import holders.ValueHolder
import jobs.DisposableJob
import logging.Logger2
import media.Releasable
import app.dispatch.DispatchRunnable
import app.dispatch.FutureCallback
import app.dispatch.MapHolder
import app.dispatch.ModuleHolder
import app.dispatch.PendingWorkHandle
import app.dispatch.Startable
import app.dispatch.Stoppable
import recorder.RecorderState
import recorder.RecorderStopper
import refresh.Refreshable
import registry.ComponentRef
import registry.RegistryEntry
import registry.RegistryMap
import registry.Subscription
import registry.TaskQueue
import tags.LogTags
import timing.TimeMachineHost
import views.ViewController
import workdb.ResultHolder
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.WorkConstraintsTracker
import androidx.work.impl.constraints.listen
import androidx.work.impl.utils.SynchronousExecutor
import androidx.work.impl.workers.ConstraintTrackingWorker
import androidx.work.ListenableWorker
import androidx.work.Logger
import com.facebook.react.modules.appearance.AppearanceModule
import com.facebook.react.modules.devloading.DevLoadingModule
import com.facebook.react.uimanager.UIManagerModule
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.common.util.concurrent.ListenableFuture
import com.swmansion.worklets.AndroidUIScheduler
import expo.modules.av.progress.AndroidLooperTimeMachine
import expo.modules.devmenu.fab.MovableFloatingActionButton
import java.util.AbstractMap
import kotlinx.coroutines.Job

/**
 * Both fields are fixed at construction, and the caller must pair each kind with a target of the
 * matching type, because nothing checks the pairing before run.
 */
class TaskDispatcher(
    val target: Any,
    val kind: Int,
) : Runnable {
    /**
     * Returns nothing and runs its branch once per call; calling run again repeats the action
     * unless the branch clears its own trigger, as kinds 0 and 1 do.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val owner = target as PendingCompletion
                // The nullable cast lets a missing completer pass through. Clearing the field
                // after complete means a second run of the same instance finds null and does
                // nothing.
                val completer = owner.completer as CallbackHolder?
                if (completer != null) {
                    completer.complete(null)
                    owner.completer = null
                }
            }
            1 -> {
                val handle = target as PendingWorkHandle
                // Clearing pendingRunnable, taking pendingResult and delivering it all happen
                // under handle.lock, so any other code that locks the same object sees either the
                // old pair or both fields cleared, never a mix.
                synchronized(handle.lock) {
                    handle.pendingRunnable = null
                    val pending = handle.pendingResult
                    if (pending != null) {
                        handle.pendingResult = null
                        handle.deliver(pending)
                    }
                }
            }
            2 -> (target as Startable).start()
            3 -> AppearanceModule.applyColorScheme(target as String)
            4 -> {
                // Each step of the chain is a cast. Only the last one is nullable, so a null
                // controller skips the update, while a holder of the wrong type throws.
                val controller = ((target as ModuleHolder).holder as PlayerHolder).controller as ControllerHolder?
                if (controller != null) {
                    controller.updater.update()
                }
            }
            5 -> {
                val listener = target as StateListener
                // The open is attempted only while the machine is still REOPENING, so a state
                // change made between scheduling and running turns this into a no-op.
                if (listener.machine.state == StateMachine.REOPENING) {
                    listener.machine.tryOpen(false)
                }
            }
            6 -> {
                val holder = target as ValueHolder
                // A reset happens only if the held machine is in ERROR when this runs; any other
                // state is left alone.
                if ((holder.value as StateMachine).state == StateMachine.ERROR) {
                    (holder.value as StateMachine).reset()
                }
            }
            7 -> (target as CancellableFuture).cancel(true)
            8 -> DevLoadingModule.hide(target as DevLoadingModule)
            9 -> {
                // Runs the worker named in the input data once its constraints are met.
                val worker = target as ConstraintTrackingWorker
                // Does nothing once the future holds a FutureSentinel value.
                if (worker.future.value !is FutureSentinel) {
                    // A value under this key that is missing or not a String becomes null and ends
                    // in the failure branch at the bottom.
                    val argument = worker.inputData.keyValueMap["androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME"]
                    val className = if (argument is String) argument else null
                    val logger = Logger.get()
                    // A null or empty name skips delegation and fails the work in the else branch
                    // below.
                    if (!className.isNullOrEmpty()) {
                        worker.delegate = worker.workerFactory.createWorkerWithDefaultFallback(worker.applicationContext, className, worker.workerParameters)
                        if (worker.delegate == null) {
                            logger.debug(LogTags.TAG, "No worker to delegate to.")
                            worker.future.set(ListenableWorker.Result.failure())
                        } else {
                            val manager = WorkManagerImpl.getInstance(worker.applicationContext)
                            // The spec is looked up by the worker's id as a string. A missing spec
                            // fails the work without starting the delegate.
                            val spec = manager.workDatabase.workSpecDao().getWorkSpec(worker.id.toString())
                            if (spec == null) {
                                worker.future.set(ListenableWorker.Result.failure())
                            } else {
                                val checker = WorkConstraintsTracker(manager.trackers)
                                val dispatcher = manager.workTaskExecutor.taskCoroutineDispatcher
                                // The worker is passed as the listener for constraint changes, and
                                // the returned Job runs on the task executor's coroutine
                                // dispatcher.
                                val job = checker.listen(spec, dispatcher, worker)
                                // When the future completes for any reason, the job returned by listen is
                                // cancelled through kind 10, so it does not outlive this worker.
                                worker.future.addListener(TaskDispatcher(job, 10), SynchronousExecutor())
                                // Constraints are checked only once here. If they are unmet, the
                                // work is retried at once instead of waiting.
                                if (checker.areAllConstraintsMet(spec)) {
                                    logger.debug(LogTags.TAG, "Constraints met for delegate " + className)
                                    try {
                                        // delegate cannot be null here because the null case was handled
                                        // above. Only exceptions thrown synchronously by startWork
                                        // are caught below.
                                        val future: ListenableFuture<*> = worker.delegate!!.startWork()
                                        // The listener runs on the worker's background executor
                                        // when the delegate's own future completes, so that result
                                        // is handled there rather than in this branch.
                                        future.addListener(FutureCallback(worker, future, 19), worker.backgroundExecutor)
                                    } catch (e: Throwable) {
                                        val tag = LogTags.TAG
                                        val message = "Delegated worker " + className + " threw exception in startWork."
                                        // The stack trace is logged only at the debug level.
                                        logger.debug(tag, message, e)
                                        // The flag is read while holding the lock, so the choice between retry
                                        // and failure uses a value that cannot change mid-decision under
                                        // that lock.
                                        synchronized(worker.lock) {
                                            if (worker.areConstraintsUnmet) {
                                                logger.debug(tag, "Constraints were unmet, Retrying.")
                                                worker.future.set(ListenableWorker.Result.retry())
                                            } else {
                                                worker.future.set(ListenableWorker.Result.failure())
                                            }
                                        }
                                    }
                                } else {
                                    logger.debug(LogTags.TAG, "Constraints not met for delegate " + className + ". Requesting retry.")
                                    worker.future.set(ListenableWorker.Result.retry())
                                }
                            }
                        }
                    } else {
                        logger.error(LogTags.TAG, "No worker to delegate to.")
                        worker.future.set(ListenableWorker.Result.failure())
                    }
                }
            }
            // The job is cancelled without a cause.
            10 -> (target as Job).cancel(null)
            11 -> {
                val scheduler = target as AndroidUIScheduler
                // The active flag is read under its own monitor, so triggerUI runs only if the
                // scheduler is active at the moment of the check, and code that changes the flag
                // under the same monitor cannot interleave with it.
                synchronized(scheduler.active) {
                    if (scheduler.active.get()) {
                        scheduler.triggerUI()
                    }
                }
            }
            12 -> {
                // The priority applies to the thread that calls run and stays set on that thread
                // after the wrapped Runnable returns.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO)
                (target as Runnable).run()
            }
            13 -> (target as UIManagerModule).uiImplementation.dispatchViewUpdates(-1)
            14 -> (target as Refreshable).refresh()
            15 -> AndroidLooperTimeMachine.tick(target as TimeMachineHost)
            16 -> (target as Subscription).close()
            17 -> {
                val queue = target as TaskQueue
                // The stop flag is set before process is called, so that pass already sees the
                // request.
                queue.stopRequested = true
                queue.process()
            }
            18 -> (target as Stoppable).stop()
            19 -> (target as Releasable).release()
            20 -> {
                // A null registry skips the loop. Otherwise every entry is updated in the map's
                // iteration order. Kind 22 does the same with the registry taken from a
                // PlayerHolder.
                val map: AbstractMap<*, *>? = (target as MapHolder).registry as RegistryMap?
                if (map != null) {
                    for (entry in map.values as Collection<RegistryEntry>) {
                        entry.update()
                    }
                }
            }
            21 -> {
                val job = target as DisposableJob
                // As in kind 17, the flag is set first so the following process call acts on it.
                job.stopRequested = true
                job.process()
            }
            22 -> {
                val map: AbstractMap<*, *>? = (target as PlayerHolder).registry as RegistryMap?
                if (map != null) {
                    for (entry in map.values as Collection<RegistryEntry>) {
                        entry.update()
                    }
                }
            }
            23 -> (target as ViewController).invalidate()
            24 -> MovableFloatingActionButton.snapToEdge(target as MovableFloatingActionButton)
            25 -> (target as CarouselLayoutManager).refreshKeylineState()
            26 -> {
                val state = (target as ResultHolder).value as RecorderState
                // A cancelled state stops the retry chain here, so no further encoder reset or
                // setup is scheduled.
                if (!state.cancelled) {
                    Logger2.debug("Recorder", "Retry setupVideo #" + state.retryCount)
                    // Source and config are read now and handed to the follow-up, so that
                    // follow-up uses these values and not any read later. It runs as
                    // DispatchRunnable kind 8 on the encoder's executor only after the reset
                    // future completes.
                    val encoder = state.encoder
                    val future = encoder.reset()
                    val source = state.source
                    val config = state.config
                    future.addListener(DispatchRunnable(state, source, config, 8), encoder.executor)
                }
            }
            27 -> (target as RecorderStopper).stop()
            // Unlike kind 0, this cast is non-nullable, so a null completer throws instead of
            // being skipped, and the field is not cleared after completion.
            28 -> ((target as ComponentRef).completer as CallbackHolder).complete(null)
            else -> {
                // Any kind outside 0 to 28 lands here, including negative values.
                val recorder = target as AudioRecorder
                val index = StateCodes.indexOf(recorder.state)
                // Only index 1 stops recording, after the state is set to CONFIGURED. Index 2 only logs a
                // warning, and any other index does nothing.
                if (index != 1) {
                    if (index == 2) {
                        Logger2.warn("AudioSource", "AudioSource is released. Calling stop() is a no-op.")
                    }
                } else {
                    recorder.setState(AudioRecorder.CONFIGURED)
                    recorder.stopRecording()
                }
            }
        }
    }
}
