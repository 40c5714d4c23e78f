/*
 * Tests DispatchRunnable, which stores up to three objects and a kind code and, when run, performs
 * one kind-specific action on them: saving a camera picture, swapping observers, sending media
 * events, handling codec state, and more. Most cases use the run helper, which builds the runnable
 * and runs it at once. One case uses a three-argument constructor and another a four-object
 * constructor with no kind. Executors are direct so results can be checked right after run; work
 * posted to the main looper needs an explicit idle. Stubs append to the shared calls list, and
 * assertions read it in order or take its last element.
 */
package app.dispatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import callbacks.ObserverHolder;
import codec.*;
import concurrent.SerialExecutor;
import mediaevents.*;
import observers.*;
import sessionconfig.*;
import transport.*;
import video.*;
import android.content.Intent;
import android.content.pm.*;
import android.graphics.Bitmap;
import android.media.*;
import android.net.Uri;
import android.os.*;
import android.util.Size;
import androidx.media3.common.*;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.source.*;
import com.facebook.react.*;
import com.facebook.react.devsupport.PausedInDebuggerOverlayDialogManager;
import com.facebook.react.jstasks.*;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.common.util.concurrent.*;
import expo.modules.camera.*;
import java.io.File;
import java.io.IOException;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.*;
import kotlin.jvm.internal.Ref;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class DispatchRunnableTest {
    private final List<Object> calls = new ArrayList<>();
    /**
     * Runs each task on the calling thread, so effects are visible as soon as run returns.
     */
    private final Executor direct = Runnable::run;
    /**
     * A SerialExecutor over the direct executor; some tests compare its identity with assertSame.
     */
    private final SerialExecutor serial = new SerialExecutor(direct);

    /**
     * Builds and immediately runs one runnable; kind selects the branch.
     */
    private static void run(Object a, Object b, Object c, int kind) {
        new DispatchRunnable(a, b, c, kind).run();
    }

    /**
     * Throws if nothing has been recorded yet.
     */
    private Object last() {
        return calls.get(calls.size() - 1);
    }

    @Test
    public void takePictureKindSavesThePictureAndSendsItsId() {
        ExpoCameraView view = new ExpoCameraView(RuntimeEnvironment.getApplication());
        // Records the event Bundle sent once a picture has been saved.
        view.onPictureSaved = calls::add;
        Bitmap picture = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        // Kind 0 captures the bitmap, saves it on the direct executor and posts the result to the
        // main looper, so the idle below is needed before the event appears.
        run(new PhotoCapture(() -> picture), direct, new ExpoCameraView$takePicture$1(view, new PictureOptions(4)), 0);
        shadowOf(Looper.getMainLooper()).idle();
        Bundle event = (Bundle) calls.get(0);
        // The event id comes from PictureOptions(4), and the data carries the saved file's URI and
        // the bitmap size 3x2.
        assertEquals(4, event.getInt("id"));
        Bundle data = event.getBundle("data");
        assertTrue(new File(Uri.parse(data.getString("uri")).getPath()).isFile());
        assertEquals(List.of(3, 2), List.of(data.getInt("width"), data.getInt("height")));

        // A capture that throws IOException sends no event, so calls keeps its single entry and
        // the view's alpha stays 1.
        run(new PhotoCapture(() -> { throw new IOException("shutter stuck"); }), direct,
                new ExpoCameraView$takePicture$1(view, new PictureOptions(5)), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls.size());
        assertEquals(1f, view.getAlpha(), 0f);
    }

    @Test
    public void callbackKindsReachTheirTargets() throws Exception {
        androidx.lifecycle.MutableLiveData<Object> live = new androidx.lifecycle.MutableLiveData<>();
        ObserverCallback old = v -> calls.add("old");
        live.observeForever(old);
        // Kind 1 removes the old observer from the LiveData and adds the new one, so setValue("x")
        // reaches only the new observer and "old" is never recorded.
        run(new ObserverHolder(live), old, (ObserverCallback) calls::add, 1);
        live.setValue("x");
        assertEquals(List.of("x"), calls);

        MediaPeriodInfo period = new MediaPeriodInfo("p", 1);
        LoadInfo load = new LoadInfo(2, null);
        // Kind 2 takes the window index (3) and period from the EventHolder and passes them with
        // the load info to the listener.
        run(new EventHolder(3, period), (DownstreamListener) (w, id, l) -> calls.add(List.of(w, id, l)), load, 2);
        assertEquals(List.of(3, period, load), last());

        MapHolder holder = new MapHolder();
        entries.RegistryEntry entry = new entries.RegistryEntry();
        // Kind 5 stores the entry in the holder's registry under the map entry's key and gives the
        // entry the map entry's value.
        run(holder, entry, new AbstractMap.SimpleEntry<Object, Object>("k", "v"), 5);
        assertSame(entry, ((Map<?, ?>) holder.registry).get("k"));
        assertEquals("v", entry.value);

        Throwable cause = new RuntimeException();
        // Kind 19 wraps the cause in a CodecError before passing it to the listener.
        run((CodecErrorListener) calls::add, "failed", cause, 19);
        assertSame(cause, ((CodecError) last()).getCause());

        ListenerRegistry registry = new ListenerRegistry("now");
        StateObserver observer = calls::add;
        // Registers the observer with the executor and then delivers the registry's current value
        // "now" through it.
        new DispatchRunnable(registry, observer, direct).run();
        assertSame(direct, registry.observers.get(observer));
        assertEquals("now", last());

        SettableFuture<Object> out = SettableFuture.create();
        // Kind 14 applies the async function to the input future: 2 becomes 3 in out.
        run(Futures.immediateFuture(2), out, (AsyncFunction<Object, Object>)
            v -> Futures.immediateFuture((Integer) v + 1), 14);
        assertEquals(3, out.get());
        // Kind 15 runs the work first and then completes out with "done".
        run(out = SettableFuture.create(), (Runnable) () -> calls.add("work"), "done", 15);
        assertEquals(List.of("work", "done"), List.of(last(), out.get()));
    }

    @Test
    public void kind3SignalsOnceAndKinds4And6RunOneBranch() {
        int[] signals = {0};
        // A Condition proxy that counts signal calls; every other method adds 0.
        Condition condition = (Condition) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {Condition.class}, (p, m, a) -> signals[0] += m.getName().equals("signal") ? 1 : 0);
        Ref.BooleanRef flag = new Ref.BooleanRef();
        // Kind 3 sets the flag and signals under the lock only while the flag is false, so the
        // second run adds no signal and the count stays 1.
        run(new ReentrantLock(), flag, condition, 3);
        run(new ReentrantLock(), flag, condition, 3);
        assertTrue(flag.element);
        assertEquals(1, signals[0]);

        releasable.TaskQueue queue = new releasable.TaskQueue();
        releasable.DisposableJob job = new releasable.DisposableJob();
        // Kind 4 checks the queue and kind 6 checks the job: both run the live branch before
        // release and the released branch after, giving live, live, released, released.
        for (int i = 0; i < 2; i++) {
            run(queue, (Runnable) () -> calls.add("released"), (Runnable) () -> calls.add("live"), 4);
            run(job, (Runnable) () -> calls.add("released"), (Runnable) () -> calls.add("live"), 6);
            queue.release();
            job.release();
        }
        assertEquals(List.of("live", "live", "released", "released"), calls);
    }

    @Test
    public void kind7ReleasesOnlyAnUnservicedRequest() {
        VideoEncoder recorder = new VideoEncoder(null, direct, serial, new ListenerRegistry(null));
        VideoSource old = new VideoSource(new Size(4, 4));
        recorder.activeSurfaceRequest = old;
        VideoSource request = new VideoSource(new Size(8, 8));
        VideoConfig config = new VideoConfig(1);
        // Kind 7 releases the previous active request and stores the new request and config for
        // setup.
        run(recorder, request, config, 7);
        assertTrue(old.isReleased());
        assertEquals(List.of(request, config), List.of(recorder.setupRequest, recorder.surfaceConfig));
        // Completing the completer marks the request serviced, so a later kind-7 run with another
        // request does not release it.
        request.completer.set(null);
        run(recorder, new VideoSource(new Size(8, 8)), config, 7);
        assertFalse(request.isReleased());
    }

    @Test
    public void kind8SessionOutcomesByState() {
        EncoderConfig spec = new EncoderConfig("video/avc", 8, 8, 1000);
        // Each encoder built here is tagged with its config, so the test can see which config
        // produced it.
        java.util.function.Function<Object, Object> factory = c -> List.of("encoder", c);
        VideoEncoder recorder = new VideoEncoder(factory, direct, serial, new ListenerRegistry(spec));
        RecorderState state = new RecorderState(recorder);
        VideoConfig config = new VideoConfig(0);
        VideoSource request = new VideoSource(new Size(8, 8));
        video.EncoderSession first = recorder.encoderSession;
        // not initialized: a new session is configured and ends ready with the encoder
        run(state, request, config, 8);
        video.EncoderSession made = recorder.encoderSession;
        assertNotSame(first, made);
        // The new session ends in state 4, bound to the request, with an encoder built from the
        // spec held by the ListenerRegistry.
        assertEquals(List.of(4, request, List.of("encoder", spec)), List.of(made.state, made.surfaceRequest, made.encoder));
        assertSame(made, recorder.configuredSession);
        // ready and bound to this request: kept; another request gets a new session
        run(state, request, config, 8);
        assertSame(made, recorder.encoderSession);
        // A different request replaces even a ready session.
        run(state, new VideoSource(new Size(8, 8)), config, 8);
        assertNotSame(made, recorder.encoderSession);
        // a serviced request is ignored in any state; an unknown state throws
        recorder.encoderSession.state = 6;
        VideoSource serviced = new VideoSource(new Size(8, 8));
        serviced.completer.set(null);
        // A request whose completer is already set leaves the session state at 6.
        run(state, serviced, config, 8);
        assertEquals(6, recorder.encoderSession.state);
        // The unserviced request reaches the state check, where 6 is not handled.
        assertThrows(IllegalStateException.class, () -> run(state, request, config, 8));
    }

    @Test
    public void kinds9To11SessionAudioSourceAndStreamRules() {
        SessionConfigBuilder builder = new SessionConfigBuilder();
        ListenerToken token = new ListenerToken();
        builder.captureConfig.callbacks.add(token);
        builder.listeners.add(token);
        AtomicBoolean cancelled = new AtomicBoolean();
        // Kind 9 sets the cancel flag and removes the token from both the capture callbacks and
        // the session listeners.
        run(cancelled, builder, token, 9);
        assertTrue(cancelled.get() && builder.captureConfig.callbacks.isEmpty() && builder.listeners.isEmpty());

        audiosource.AudioRecorder source = new audiosource.AudioRecorder();
        ObserverHolder callback = new ObserverHolder(null);
        // Kind 10 stores the callback; with a null callback, states 2 and 3 fail an assertion,
        // while state 4 keeps the stored callback.
        run(source, serial, callback, 10);
        assertSame(callback, source.callback);
        for (int s : new int[] {2, 3}) {
            source.state = s;
            assertThrows(AssertionError.class, () -> run(source, serial, null, 10));
        }
        source.state = 4;
        run(source, serial, null, 10);
        assertSame(callback, source.callback);

        audiosource.AudioStream stream = new audiosource.AudioStream(new AudioRecord(1, 16000, 16, 2, 4096));
        app.callbacks.DispatchCallback sink = new app.callbacks.DispatchCallback(6, false);
        // Kind 11 sets the callback and executor; the second run keeps the same recording callback
        // object.
        run(new audiosource.AudioStreamHolder(stream), sink, serial, 11);
        audiosource.RecordingCallback recording = stream.recordingCallback;
        run(new audiosource.AudioStreamHolder(stream), sink, serial, 11);
        assertSame(sink, stream.callback);
        assertSame(recording, stream.recordingCallback);
        // Once the stream is started, changing to a different executor throws
        // IllegalStateException and the executor stays the serial one.
        stream.started.set(true);
        assertThrows(IllegalStateException.class,
            () -> run(new audiosource.AudioStreamHolder(stream), sink, new SerialExecutor(direct), 11));
        assertSame(serial, stream.callbackExecutor);
    }

    @Test
    public void kinds12And13StoreEventsAndLoadEmoji() throws Exception {
        TransportRuntime runtime = new TransportRuntime(new Scheduler());
        TransportEvent decorated = new TransportEvent("decorated");
        runtime.backendRegistry.put("cct", (TransportFactory) e -> decorated);
        runtime.backendRegistry.put("bad", (TransportFactory) e -> { throw new IllegalStateException("bad event"); });
        for (String backend : new String[] {"cct", "none", "bad"}) {
            // Four objects and no kind: the event goes to the backend registered under the
            // context's name, and the outcome reaches the callback.
            new DispatchRunnable(runtime, new TransportContext(backend), e -> calls.add(String.valueOf(e)), new TransportEvent(1)).run();
        }
        // "cct" stores the decorated event and reports null; "none" stores nothing and reports
        // IllegalArgumentException; a throwing factory's exception is reported as is.
        assertEquals(List.of(decorated), runtime.stored("cct"));
        assertTrue(runtime.stored("none").isEmpty());
        assertEquals(List.of("null", "java.lang.IllegalArgumentException: Transport backend 'none' is not registered",
                "java.lang.IllegalStateException: bad event"), calls);
        calls.clear();

        android.content.Context context = RuntimeEnvironment.getApplication();
        emoji.EmojiCallback callback = new emoji.EmojiCallback() {
            public void onLoaded(Object metadata) {
                calls.add(((ProviderInfo) metadata).authority);
            }

            public void onFailed(Throwable e) {
                calls.add(e.getMessage());
            }
        };
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        // Kind 13 with no font provider reports the failure message and shuts the pool down.
        run(new emoji.EmojiInitializer(context), callback, pool, 13);
        assertTrue(pool.isShutdown());
        // Registers a system-flagged provider that resolves the emoji font intent, so the next
        // load can succeed.
        ResolveInfo info = new ResolveInfo();
        ProviderInfo provider = info.providerInfo = new ProviderInfo();
        provider.authority = provider.packageName = provider.name = "fonts";
        (provider.applicationInfo = new ApplicationInfo()).flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(emoji.EmojiFontProvider.ACTION_LOAD_EMOJI_FONT), info);
        shadowOf(context.getPackageManager()).addOrUpdateProvider(provider);
        run(new emoji.EmojiInitializer(context), callback, pool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>()), 13);
        // The load runs on the pool; waiting for termination shows the pool is also shut down
        // after success, and "fonts" is the loaded provider's authority.
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(List.of("EmojiCompat font provider not available on this device.", "fonts"), calls);
    }

    @Test
    public void kinds16To18ReachTheMediaListeners() {
        Format format = new Format.Builder().build();
        DecoderReuseEvaluation reuse = new DecoderReuseEvaluation("c", format, format, 0, 1);
        // Kind 16 goes through a dispatcher bound to a main-looper handler, so the reuse
        // evaluation appears only after idle.
        run(new AudioRendererEventListener.EventDispatcher(new Handler(Looper.getMainLooper()),
            new AudioRendererEventListener() {
                public void onAudioInputFormatChanged(Format f, DecoderReuseEvaluation e) {
                    calls.add(e);
                }
            }), format, reuse, 16);
        shadowOf(Looper.getMainLooper()).idle();
        MediaSource.MediaPeriodId id = new MediaSource.MediaPeriodId("p");
        Exception error = new Exception();
        // Kinds 17 and 18 take the window index and period id from withParameters and pass them
        // with the error or load data.
        run(new DrmSessionEventListener.EventDispatcher().withParameters(5, id), new DrmSessionEventListener() {
            public void onDrmSessionManagerError(int w, MediaSource.MediaPeriodId p, Exception e) {
                calls.add(List.of(w, p, e));
            }
        }, error, 17);
        MediaLoadData data = new MediaLoadData(1);
        run(new MediaSourceEventListener.EventDispatcher().withParameters(6, id), new MediaSourceEventListener() {
            public void onDownstreamFormatChanged(int w, MediaSource.MediaPeriodId p, MediaLoadData d) {
                calls.add(List.of(w, p, d));
            }
        }, data, 18);
        assertEquals(List.of(reuse, List.of(5, id, error), List.of(6, id, data)), calls);
    }

    private CodecWrapper codec(boolean surface, int state) throws Exception {
        // Registers a fake 64x64 AVC encoder with a no-op callback so createEncoderByType succeeds
        // under Robolectric.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> { }));
        // A SurfaceCodec input gives surface mode; the "buffers" string gives buffer mode.
        CodecWrapper codec = new CodecWrapper("Encoder", surface ? new SurfaceCodec(null) : "buffers",
            MediaCodec.createEncoderByType("video/avc"), MediaFormat.createVideoFormat("video/avc", 16, 16));
        codec.start();
        // The state is forced after start so each case can begin in any state.
        codec.state = state;
        return codec;
    }

    @Test
    public void kind20FlushesOrStopsThenRestartsByState() throws Exception {
        // {surface input, skip flush, state before, flushed when the runnable runs, state after}
        int[][] cases = {{1, 0, 5, 1, 2}, {1, 0, 6, 1, 3}, {0, 0, 3, 0, 1}, {1, 1, 2, 0, 1}, {1, 0, 7, 1, 9}};
        // For {1,0,5,1,2}, a surface codec in state 5 is flushed before the runnable runs and ends
        // in state 2; for {1,1,2,0,1}, skipFlush leaves it unflushed and it ends in state 1.
        for (int[] c : cases) {
            CodecWrapper codec = codec(c[0] == 1, c[2]);
            codec.skipFlush = c[1] == 1;
            // The runnable records isFlushed at the moment it runs, showing whether the flush came
            // before it.
            run(codec, new ArrayList<>(), (Runnable) () -> calls.add(codec.isFlushed), 20);
            assertEquals(List.of(c[3] == 1, c[4]), List.of(last(), codec.state));
        }
        // the crash quirk stops a surface codec instead of flushing it
        Class<?> quirk = androidx.camera.video.internal.compat.quirk.StopCodecAfterSurfaceRemovalCrashMediaServerQuirk.class;
        // The quirk registry is static, so the entry is removed in finally to keep it out of other
        // tests.
        quirks.QuirkRegistry.quirks.put(quirk, "present");
        try {
            CodecWrapper codec = codec(true, 2);
            run(codec, new ArrayList<>(), (Runnable) () -> calls.add(codec.isFlushed), 20);
            assertEquals(false, last());
        } finally {
            quirks.QuirkRegistry.quirks.remove(quirk);
        }
    }

    @Test
    public void kind22PostsUnlessErroredOrRejected() throws Exception {
        CodecHolder holder = new CodecHolder(codec(false, 2));
        CodecErrorListener listener = calls::add;
        // Kind 22 posts to the listener through the executor, which adds the single recorded
        // entry.
        run(holder, direct, listener, 22);
        // A rejected post is swallowed; a null listener throws NullPointerException; in state 8
        // nothing is posted.
        run(holder, (Executor) r -> {
            throw new RejectedExecutionException();
        }, listener, 22);
        assertThrows(NullPointerException.class, () -> run(holder, direct, null, 22));
        holder.codec.state = 8;
        run(holder, direct, listener, 22);
        assertEquals(1, calls.size());
    }

    @Test
    public void hostKinds23To26ReachTheirTargets() {
        HeadlessJsTaskContext js = new HeadlessJsTaskContext();
        HeadlessJsTaskService service = new HeadlessJsTaskService() { };
        // Kind 23 starts a headless JS task whose id the service then tracks as running.
        run(js, new HeadlessJsTaskConfig("sync", 0), service, 23);
        assertTrue(js.isTaskRunning(service.getActiveTasks().iterator().next()));

        ReactInstanceManager manager = new ReactInstanceManager();
        Object react = new com.facebook.react.bridge.ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Kind 24 sets the current React context and notifies the listeners, so react is the first
        // recorded entry.
        run(manager, new ReactInstanceEventListener[] {calls::add}, react, 24);
        assertSame(react, manager.getCurrentReactContext());

        PausedInDebuggerOverlayDialogManager overlay = new PausedInDebuggerOverlayDialogManager();
        // Kind 25 shows the overlay, and resume calls the listener.
        run(overlay, "Paused", (com.facebook.react.devsupport.interfaces.DevSupportManager
            .PausedInDebuggerOverlayCommandListener) () -> calls.add("resume"), 25);
        overlay.resume();

        TaskCompletionSource<Object> completion = new TaskCompletionSource<>();
        Intent intent = new Intent("message");
        // The handler's exception reaches the caller, yet the completion task still completes.
        assertThrows(IllegalStateException.class, () -> run(new com.google.firebase.messaging.EnhancedIntentService() {
            public void handleIntent(Intent i) {
                calls.add(i);
                throw new IllegalStateException();
            }
        }, intent, completion, 26));
        assertEquals(List.of(react, "resume", intent, true), List.of(calls.get(0), calls.get(1), calls.get(2),
            completion.getTask().isComplete()));
    }

    @Test
    public void kinds27And28UpdateThePeriodQueueAndSurfaceRequest() {
        // A one-item playlist gives the timeline a period 0 whose uid the playing period can
        // match.
        Player player = new SimpleBasePlayer(Looper.getMainLooper()) {
            protected State getState() {
                return new State.Builder().setPlaylist(List.of(new MediaItemData.Builder("item").build())).build();
            }
        };
        analytics.TimelineHolder holder = new analytics.TimelineHolder(player);
        analytics.PeriodQueueTracker tracker = holder.playerContext.queueTracker;
        MediaPeriodInfo playing = new MediaPeriodInfo(player.getCurrentTimeline().getUidOfPeriod(0), 0);
        MediaPeriodInfo reading = new MediaPeriodInfo("other", 1);
        // Kind 27 sets the queue, takes its first period as playing and the third argument as
        // reading, and the current player period becomes playing because its uid matches.
        run(holder, new lists.TimelineSource().add(playing).add(reading), reading, 27);
        assertEquals(List.of(List.of(playing, reading), playing, reading, playing), List.of(tracker.periodQueue,
            tracker.playingPeriod, tracker.readingPeriod, tracker.currentPlayerPeriod));
        // An empty source leaves the reading period unchanged.
        run(holder, new lists.TimelineSource(), new MediaPeriodInfo("x", 2), 27);
        assertSame(reading, tracker.readingPeriod);

        preview.SurfaceViewImpl view = new preview.SurfaceViewImpl(new android.view.SurfaceView(RuntimeEnvironment.getApplication()));
        VideoSource request = new VideoSource(new Size(8, 6));
        EventTask listener = new EventTask(null, null, null, 4);
        // Kind 28 stores the request and listener on the surface callback.
        run(view, request, listener, 28);
        assertEquals(List.of(request, listener), List.of(view.surfaceCallback.surfaceRequest, view.surfaceCallback.listener));
        // With a release pending, a new request releases both requests, marks the new one serviced
        // and clears the stored request.
        view.surfaceCallback.pendingRelease = true;
        VideoSource next = new VideoSource(new Size(8, 6));
        run(view, next, listener, 28);
        assertTrue(request.isReleased() && next.isReleased() && next.isServiced());
        assertNull(view.surfaceCallback.surfaceRequest);
    }

    @Test
    public void otherKindsWriteTheStagedImageAndAlwaysUnstageIt() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("cache").toFile();
        // The existing directory receives the 2 bytes; the missing one makes the write throw
        // IOException and leaves length 0. In both cases the staged entry is removed and the image
        // closed.
        for (File target : new File[] {dir, new File(dir, "missing")}) {
            diskcache.DiskCacheWriter writer = new diskcache.DiskCacheWriter(target);
            diskcache.CacheEntryKey key = new diskcache.CacheEntryKey("img");
            diskcache.ImageBuffer image = new diskcache.ImageBuffer(new byte[] {1, 2});
            writer.pendingStore.put(key, image);
            if (target == dir) {
                run(writer, key, image, 29);
            } else {
                assertThrows(IOException.class, () -> run(writer, key, image, 29));
            }
            assertEquals(target == dir ? 2 : 0, writer.fileFor(key).length());
            assertTrue(writer.pendingStore.isEmpty() && image.isClosed());
        }
    }
}
