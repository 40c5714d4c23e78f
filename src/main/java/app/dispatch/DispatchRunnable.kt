/*
 * Packs up to three untyped arguments and an integer kind into one Runnable, so that many
 * unrelated tasks can be posted to executors through one class. These include media events,
 * encoder and codec state changes, audio callbacks, transport scheduling, future chaining, React
 * work, player period queues, surface requests and disk cache writes. The secondary constructors
 * fix the slot order and kind for their callers, and the transport constructor also stores a
 * callback that only kind 12 reads. When run, the kind picks a branch that casts the slots to the
 * types it expects. Slots of the wrong type therefore fail with ClassCastException only at
 * execution time, and any kind with no matching branch falls through to the disk cache write.
 */
package app.dispatch

import analytics.PeriodQueueTracker
import analytics.TimelineHolder
import analytics.TrackSelector
import android.content.Intent
import android.os.Build
import androidx.camera.video.internal.compat.quirk.StopCodecAfterSurfaceRemovalCrashMediaServerQuirk
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.emoji2.text.FontRequestMetadataLoader
import androidx.emoji2.text.MetadataRepoLoader
import androidx.emoji2.text.MetadataRepoLoaderCallback
import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSourceEventListener
import app.callbacks.DispatchCallback
import audiosource.AudioRecordCompat
import audiosource.AudioRecorder
import audiosource.AudioStreamHolder
import audiosource.RecordingCallback
import callbacks.IndexedCallback
import callbacks.IndexedFutureCallback
import callbacks.ObserverHolder
import codec.CodecError
import codec.CodecErrorListener
import codec.CodecHolder
import codec.CodecWrapper
import codec.ErrorTask
import codec.SurfaceCodec
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.devsupport.PausedInDebuggerOverlayDialogManager
import com.facebook.react.devsupport.interfaces.DevSupportManager
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import concurrent.SerialExecutor
import diskcache.CacheEntryKey
import diskcache.DiskCacheWriter
import diskcache.ImageBuffer
import emoji.EmojiCallback
import emoji.EmojiFontProvider
import emoji.EmojiInitializer
import entries.RegistryEntry
import expo.modules.camera.`ExpoCameraView$takePicture$1`
import futures.Util
import helpers.Checks
import helpers.StateCodes
import helpers.StringUtils
import helpers.Threads
import lists.ImmutableListFactory
import lists.TimelineSource
import logging.Logger2
import mediaevents.DownstreamListener
import mediaevents.EventHolder
import mediaevents.LoadInfo
import mediaevents.MediaPeriodInfo
import observers.ListenerRegistry
import observers.ListenerTask
import observers.ObserverCallback
import observers.StateObserver
import preview.SurfaceViewImpl
import quirks.QuirkRegistry
import releasable.DisposableJob
import releasable.TaskQueue
import sessionconfig.ListenerToken
import sessionconfig.SessionConfigBase
import sessionconfig.SessionConfigBuilder
import transport.EventTask
import transport.Scheduler
import transport.SharedCallback
import transport.TransportContext
import transport.TransportEvent
import transport.TransportFactory
import transport.TransportRuntime
import video.EncoderConfig
import video.EncoderSession
import video.RecorderState
import video.SessionCallback
import video.SessionTask
import video.VideoConfig
import video.VideoEncoder
import java.util.Objects
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.jvm.internal.Ref

/**
 * The meaning of first, second and third depends entirely on kind; the primary constructor checks
 * nothing, so the caller must pair slot types with the kind correctly.
 */
class DispatchRunnable(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
) : Runnable {

    /**
     * The runtime, context and event fill the slots, with the event in the third; the callback is
     * kept beside them and told how scheduling ended.
     */
    constructor(runtime: TransportRuntime, context: TransportContext, callback: SharedCallback, event: TransportEvent) :
        this(runtime, context, event, 12) {
        // The callback is assigned after the primary constructor runs, so it stays null for every
        // other constructor; kind 12 reports through a safe call, which skips the report when it
        // is null.
        this.callback = callback
    }

    /**
     * Read only by kind 12, which passes null after a successful schedule and an exception after a
     * missing backend or any caught failure.
     */
    private var callback: SharedCallback? = null

    /**
     * Stores the listener, message and error in the slot order that kind 19 reads, which wraps
     * message and error into a CodecError.
     */
    constructor(listener: CodecErrorListener, code: Int, message: String, error: Throwable) :
        this(listener, message, error, 19)

    /**
     * The executor goes in the second slot and the observer in the third, the order that kind 21
     * reads them in.
     */
    constructor(registry: ListenerRegistry, observer: StateObserver, executor: Executor) :
        this(registry, executor, observer, 21)

    // The kind selects which task this runnable performs.
    override fun run() {
        when (kind) {
            0 -> {
                // Kind 0 starts a photo capture that runs on the executor in the second slot and
                // reports to the callback in the third.
                val callback = third as `ExpoCameraView$takePicture$1`
                (first as PhotoCapture).takePicture(second as Executor, callback)
            }

            1 -> {
                // The previous observer is removed before the new one is added, because
                // observeForever keeps an observer until it is removed explicitly; afterwards only
                // the third slot's observer stays registered.
                val liveData: androidx.lifecycle.LiveData<*> =
                    (first as ObserverHolder).target as androidx.lifecycle.MutableLiveData<*>
                val previous = second as ObserverCallback?
                if (previous != null) {
                    liveData.removeObserver(previous)
                }
                liveData.observeForever(third as ObserverCallback)
            }

            2 -> {
                // The window index and media period id come from the holder, so the listener sees
                // the format change attributed to that holder's period.
                val holder = first as EventHolder
                val loadInfo = third as LoadInfo
                (second as DownstreamListener).onDownstreamFormatChanged(holder.windowIndex, holder.mediaPeriodId, loadInfo)
            }

            3 -> {
                // The flag is read and set under the lock, so repeated runs signal at most once,
                // and a waiter that checks the flag under the same lock before awaiting cannot
                // miss the signal.
                val signalled = second as Ref.BooleanRef
                val condition = third as Condition
                val lock = first as ReentrantLock
                // Condition.signal requires holding the lock the condition belongs to, or it
                // throws IllegalMonitorStateException.
                lock.lock()
                try {
                    if (!signalled.element) {
                        signalled.element = true
                        condition.signal()
                    }
                } finally {
                    lock.unlock()
                }
            }

            // Exactly one of the two runnables runs: the second slot when the queue is released,
            // otherwise the third; kind 6 follows the same rule for a DisposableJob.
            4 -> if ((first as TaskQueue).isReleased) {
                (second as Runnable).run()
            } else {
                (third as Runnable).run()
            }

            5 -> (first as MapHolder).putEntry(
                second as RegistryEntry,
                third as Map.Entry<Any?, Any?>,
            )

            6 -> if ((first as DisposableJob).isReleased) {
                (second as Runnable).run()
            } else {
                (third as Runnable).run()
            }

            7 -> {
                val recorder = first as VideoEncoder
                // A previous request that was never serviced is released so it is not left
                // pending, then the new request and config are stored before setupVideo runs with
                // them.
                val previous = recorder.activeSurfaceRequest
                if (previous != null && !previous.isServiced()) {
                    recorder.activeSurfaceRequest.release()
                }
                val request = second as VideoSource
                recorder.activeSurfaceRequest = request
                val config = third as VideoConfig
                recorder.surfaceConfig = config
                recorder.setupVideo(request, config, true)
            }

            8 -> {
                val recorderState = first as RecorderState
                val request = second as VideoSource
                val serviced = request.isServiced()
                val recorder = recorderState.recorder
                // A session already bound to this request keeps it; any other state gets a new session.
                var ignore = serviced
                if (!serviced) {
                    val session = recorder.encoderSession
                    // Ordinals 0, 2 and 4 leave ignore false; 1 and 3 keep the current session
                    // only if its request is the same instance (identity check); any other ordinal
                    // throws.
                    when (StateCodes.ordinal(session.state)) {
                        0, 2, 4 -> {}
                        1, 3 -> if (session.surfaceRequest === request) {
                            ignore = true
                        }
                        else -> throw IllegalStateException(
                            "State " + StringUtils.stateName(session.state) + " is not handled"
                        )
                    }
                }
                if (!ignore) {
                    val sequentialExecutor = recorder.sequentialExecutor
                    val newSession = EncoderSession(recorder.encoderFactory, sequentialExecutor, recorder.executor)
                    val encoderConfig = VideoEncoder.getObservableData(recorder.mediaSpecSource) as EncoderConfig
                    val profiles = recorder.resolvedProfiles
                    val configured: ListenableFuture<Any?>
                    // A new session is expected in ordinal 0; any other state becomes a failed
                    // future instead of a thrown exception, so failure reaches the same callback
                    // as success.
                    if (StateCodes.ordinal(newSession.state) != 0) {
                        val message = "configure() shouldn't be called in " + StringUtils.stateName(newSession.state)
                        val error = IllegalStateException(message)
                        configured = Futures.immediateFailedFuture(error)
                    } else {
                        // The state and request are set before the futures are built, so the tasks
                        // and callbacks created next see a session already bound to this request.
                        newSession.state = 2
                        newSession.surfaceRequest = request
                        Logger2.debug("VideoEncoderSession", "Create VideoEncoderSession: " + newSession)
                        newSession.releaseFuture = CallbackToFutureAdapter.getFuture(SessionTask(newSession, 0))
                        newSession.closeFuture = CallbackToFutureAdapter.getFuture(SessionTask(newSession, 1))
                        val encoderFuture: ListenableFuture<Any?> = CallbackToFutureAdapter.getFuture(
                            SessionCallback(newSession, request, third as VideoConfig, profiles, encoderConfig)
                        )
                        // The encoder future's outcome is handled on the session's sequential
                        // executor, which must be a SerialExecutor or this cast throws.
                        Futures.addCallback(
                            encoderFuture,
                            IndexedCallback(newSession, 21),
                            newSession.sequentialExecutor as SerialExecutor,
                        )
                        // With nonCancellationPropagating, cancelling the configured future does
                        // not cancel the underlying encoder future.
                        configured = Futures.nonCancellationPropagating(encoderFuture)
                    }
                    // The recorder points at the new session before configuration completes, so a
                    // later kind 8 run compares against this session.
                    recorder.encoderSession = newSession
                    Futures.addCallback(
                        configured,
                        IndexedFutureCallback(15, recorderState, newSession, false),
                        sequentialExecutor,
                    )
                    // Returning here skips the warning below, which is logged only when the
                    // request was ignored.
                    return
                }
                Logger2.warn(
                    "Recorder",
                    "Ignore the SurfaceRequest " + request + " isServiced: " + request.isServiced() +
                        " VideoEncoderSession: " + recorder.encoderSession +
                        " has been configured with a persistent in-progress recording."
                )
            }

            9 -> {
                // checkState throws off the main thread before any state changes, so a
                // wrong-thread call leaves the flag and listeners untouched.
                Checks.checkState("Surface update cancellation should only occur on main thread.", Threads.isMainThread())
                (first as AtomicBoolean).set(true)
                val token = third as ListenerToken
                val registry: SessionConfigBase = second as SessionConfigBuilder
                (registry.captureConfig.callbacks as ArrayList<Any?>).remove(token)
                registry.listeners.remove(token)
            }

            10 -> {
                val source = first as AudioRecorder
                // A callback is accepted only in ordinal 0; ordinals 1 and 2 throw, and any other
                // ordinal leaves the source unchanged.
                when (StateCodes.ordinal(source.state)) {
                    0 -> {
                        source.callbackExecutor = second as SerialExecutor
                        source.callback = third as ObserverHolder
                    }
                    1, 2 -> throw AssertionError(
                        "The audio recording callback must be registered before the audio source is started."
                    )
                }
            }

            11 -> {
                val stream = (first as AudioStreamHolder).audioStream
                val callback = second as DispatchCallback
                val executor = third as SerialExecutor
                // A started or released stream is rejected before any field is written, so a
                // refused call changes nothing.
                Checks.checkState("AudioStream can not be started when setCallback.", !stream.started.get())
                stream.checkNotReleased()
                stream.callback = callback
                stream.callbackExecutor = executor
                // AudioRecord recording callbacks exist only from API 29; older devices keep the
                // callback and executor but register nothing with the AudioRecord.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val previous = stream.recordingCallback
                    // An existing recording callback is unregistered before the stored one is
                    // registered with the new executor, so the AudioRecord does not end up holding
                    // it twice; a new one is created only when none exists.
                    if (previous != null) {
                        AudioRecordCompat.unregisterCallback(stream.audioRecord, previous)
                    }
                    if (stream.recordingCallback == null) {
                        stream.recordingCallback = RecordingCallback(stream)
                    }
                    AudioRecordCompat.registerCallback(stream.audioRecord, executor, stream.recordingCallback)
                }
            }

            12 -> {
                val context = second as TransportContext
                val backendName = context.backendName
                val event = third as TransportEvent
                val runtime = first as TransportRuntime
                val logger = TransportRuntime.LOGGER
                // Every exception is logged and handed to the callback, not rethrown, so this
                // runnable never fails on its caller's thread.
                try {
                    // A missing backend is not treated as an exception: it is logged and reported
                    // to the callback as IllegalArgumentException, and no event is scheduled.
                    val backend = runtime.backendRegistry.get(backendName)
                    if (backend == null) {
                        val message = "Transport backend '" + backendName + "' is not registered"
                        logger.warning(message)
                        callback?.onSchedule(IllegalArgumentException(message))
                    } else {
                        val decorated = (backend as TransportFactory).decorate(event)
                        (runtime.guard as Scheduler).runCriticalSection(EventTask(runtime, context, decorated, 4))
                        callback?.onSchedule(null)
                    }
                } catch (e: Exception) {
                    logger.warning("Error scheduling event " + e.message)
                    callback?.onSchedule(e)
                }
            }

            13 -> {
                val initializer = first as EmojiInitializer
                val callback = second as EmojiCallback
                val executor = third as ThreadPoolExecutor
                try {
                    // A null config is turned into an exception so it takes the same failure path
                    // as errors thrown while loading.
                    val config = EmojiFontProvider.create(initializer.context)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val loader = config.metadataLoader as FontRequestMetadataLoader
                    // The executor is set under the loader's lock, so another thread that reads it
                    // under the same lock sees the new value.
                    synchronized(loader.lock) {
                        loader.executor = executor
                    }
                    (config.metadataLoader as MetadataRepoLoader).load(MetadataRepoLoaderCallback(callback, executor))
                } catch (e: Throwable) {
                    // On any throwable the callback is told and the executor is shut down; on
                    // success the executor keeps running for MetadataRepoLoaderCallback.
                    callback.onFailed(e)
                    executor.shutdown()
                }
            }

            14 -> {
                val future = second as SettableFuture<Any?>
                val callback = third as AsyncFunction<Any?, Any?>
                // Kind 14 hands the source future, the settable result and the async function to
                // Util.chainAsync.
                Util.chainAsync(first as ListenableFuture<Any?>, future, callback)
            }

            // Kind 15 hands the settable future, the runnable and the untyped third value to
            // Util.runThenSet.
            15 -> Util.runThenSet(first as SettableFuture<Any?>, second as Runnable, third)

            // Kinds 16 to 18 forward media events; 17 and 18 take the window index and period id
            // from the dispatcher in the first slot.
            16 -> (first as AudioRendererEventListener.EventDispatcher).inputFormatChanged(
                second as Format,
                third as DecoderReuseEvaluation,
            )

            17 -> (second as DrmSessionEventListener).onDrmSessionManagerError(
                (first as DrmSessionEventListener.EventDispatcher).windowIndex,
                (first as DrmSessionEventListener.EventDispatcher).mediaPeriodId,
                third as Exception,
            )

            18 -> (second as MediaSourceEventListener).onDownstreamFormatChanged(
                (first as MediaSourceEventListener.EventDispatcher).windowIndex,
                (first as MediaSourceEventListener.EventDispatcher).mediaPeriodId,
                third as MediaLoadData,
            )

            19 -> {
                val wrapper = CodecError(second as String, third as Throwable)
                (first as CodecErrorListener).onError(wrapper)
            }

            20 -> {
                val codec = first as CodecWrapper
                val list = second as ArrayList<*>
                val runnable = third as Runnable
                // In state 8 the MediaCodec is neither flushed nor stopped. Otherwise, a
                // surface-input codec is flushed rather than stopped unless skipFlush is set or
                // the quirk is registered, and isFlushed records that a flush happened.
                if (codec.state != 8) {
                    if (!list.isEmpty()) {
                        Logger2.debug(codec.tag, "encoded data and input buffers are returned")
                    }
                    if (codec.input is SurfaceCodec && !codec.skipFlush &&
                        QuirkRegistry.quirks.get(StopCodecAfterSurfaceRemovalCrashMediaServerQuirk::class.java) == null
                    ) {
                        codec.mediaCodec.flush()
                        codec.isFlushed = true
                    } else {
                        codec.mediaCodec.stop()
                    }
                }
                // The runnable runs after the codec is flushed or stopped but before the state is
                // read, so any state change it makes decides what follows.
                runnable.run()
                val state = codec.state
                // Worked cases: state 7 releases the codec, and state 6 sets state 1, then starts
                // and pauses. State 5 sets state 1 and starts without pausing, and any other state
                // just ends at 1. Every path except 7 resets first if the codec is not flushed.
                if (state == 7) {
                    codec.release()
                } else {
                    if (!codec.isFlushed) {
                        codec.reset()
                    }
                    codec.setState(1)
                    if (state == 5 || state == 6) {
                        codec.start()
                        if (state == 6) {
                            codec.pause()
                        }
                    }
                }
            }

            21 -> {
                val registry = first as ListenerRegistry
                val observer = third as StateObserver
                val executor = second as Executor
                // The observer is registered before the current value is posted, so it receives
                // that value and later updates; the value is read once, at posting time.
                registry.observers.put(observer, executor)
                executor.execute(ListenerTask(observer, registry.currentValue, 22))
            }

            22 -> {
                val executor = second as Executor
                val listener = third as CodecErrorListener?
                val codec = (first as CodecHolder).codec
                // In state 8 nothing is posted. requireNonNull throws NullPointerException for a
                // null listener, and that exception is not caught by the
                // RejectedExecutionException handler.
                if (codec.state != 8) {
                    try {
                        Objects.requireNonNull(listener)
                        executor.execute(ErrorTask(listener, 1))
                    } catch (e: RejectedExecutionException) {
                        Logger2.error(codec.tag, "Unable to post to the supplied executor.", e)
                    }
                }
            }

            23 -> {
                val service = third as HeadlessJsTaskService
                // Kinds 23 to 25 pass their slots straight to static React Native helpers.
                HeadlessJsTaskService.startTask(first as HeadlessJsTaskContext, second as HeadlessJsTaskConfig, service)
            }

            24 -> {
                val context = third as ReactApplicationContext
                ReactInstanceManager.setupReactContext(
                    first as ReactInstanceManager,
                    second as Array<ReactInstanceEventListener>?,
                    context,
                )
            }

            25 -> {
                val message = second as String
                val listener = third as DevSupportManager.PausedInDebuggerOverlayCommandListener
                PausedInDebuggerOverlayDialogManager.showPausedInDebuggerOverlay(first as PausedInDebuggerOverlayDialogManager, message, listener)
            }

            26 -> {
                val intent = second as Intent
                val completion = third as TaskCompletionSource<Any?>
                val service = first as com.google.firebase.messaging.EnhancedIntentService
                try {
                    // The finally sets the result even if handleIntent throws, so anything waiting
                    // on the completion's task is released while the exception still propagates.
                    service.handleIntent(intent)
                } finally {
                    completion.setResult(null)
                }
            }

            27 -> {
                val holder = first as TimelineHolder
                val queue = (second as TimelineSource).build()
                val playerContext = holder.playerContext
                val player = playerContext.player
                val tracker = playerContext.queueTracker
                // For example, a queue [A, B] with C in the third slot makes A the playing period
                // and C the reading period; an empty queue leaves both as they were but still
                // replaces periodQueue.
                tracker.periodQueue = ImmutableListFactory.copyOf(queue)
                if (!queue.isEmpty()) {
                    tracker.playingPeriod = queue.get(0) as MediaPeriodInfo
                    tracker.readingPeriod = third as MediaPeriodInfo
                }
                // The current player period is computed only when unset, from the new queue, the
                // playing period and the tracker's period.
                if (tracker.currentPlayerPeriod == null) {
                    tracker.currentPlayerPeriod = PeriodQueueTracker.findCurrentPlayerPeriod(
                        player,
                        tracker.periodQueue as ImmutableListFactory,
                        tracker.playingPeriod as MediaPeriodInfo?,
                        tracker.period as TrackSelector?,
                    )
                }
                // Period timelines are refreshed from the player's current timeline after the
                // queue has changed.
                tracker.updatePeriodTimelines(player.getCurrentTimeline())
            }

            28 -> {
                val callback = (first as SurfaceViewImpl).surfaceCallback
                callback.clearRequest()
                val request = second as VideoSource
                // A pending release consumes the incoming request: the flag resets, the request is
                // released and its completer set to null, and none of the new request's fields are
                // stored.
                if (callback.pendingRelease) {
                    callback.pendingRelease = false
                    request.release()
                    request.completer.set(null)
                } else {
                    callback.surfaceRequest = request
                    callback.listener = third as EventTask
                    val resolution = request.resolution
                    callback.targetSize = resolution
                    // surfaceProvided is cleared so tryToComplete works on this request; when it
                    // cannot complete yet, the SurfaceView holder is resized to the request's
                    // resolution to wait for a new surface.
                    callback.surfaceProvided = false
                    if (!callback.tryToComplete()) {
                        Logger2.debug("SurfaceViewImpl", "Wait for new Surface creation.")
                        callback.owner.surfaceView.holder.setFixedSize(resolution.width, resolution.height)
                    }
                }
            }

            else -> {
                // Every kind not matched above ends here and writes the image to the disk cache
                // under the key.
                val image = third as ImageBuffer?
                val writer = first as DiskCacheWriter
                val key = second as CacheEntryKey
                try {
                    writer.writeToDisk(key, image)
                } finally {
                    // The finally removes the key and image from pendingStore and closes the
                    // image, whether or not the write succeeded.
                    writer.pendingStore.remove(key, image!!)
                    ImageBuffer.closeSafely(image)
                }
            }
        }
    }
}
