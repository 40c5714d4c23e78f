package app.dispatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import A1.ObserverHolder;
import D.ObserverCallback;
import D.SessionConfigBuilder;
import D.StateObserver;
import D.VideoConfig;
import G.SerialExecutor;
import G4.EventHolder;
import G4.LoadInfo;
import G4.MediaPeriodInfo;
import M.EncoderSession;
import M.RegistryEntry;
import M.TaskQueue;
import S3.TransportContext;
import S3.TransportEvent;
import U.ListenerToken;
import U.RecorderState;
import U.VideoEncoder;
import X.AudioRecorder;
import X3.TransportRuntime;
import Z3.Scheduler;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import androidx.lifecycle.D_2;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import b0.CodecError;
import b0.CodecErrorListener;
import b0.CodecHolder;
import b0.CodecWrapper;
import b0.ListenerRegistry;
import b0.SurfaceCodec;
import expo.modules.camera.ExpoCameraView$takePicture$1;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import kotlin.jvm.internal.Ref;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import registry.RegistryMap;

@RunWith(RobolectricTestRunner.class)
public class DispatchRunnableTest {
    private final List<Object> calls = new ArrayList<>();
    private final Executor direct = Runnable::run;

    private static void run(Object a, Object b, Object c, int kind) {
        new DispatchRunnable(a, b, c, kind).run();
    }

    @Test
    public void callbackKindsReachTheirTargets() {
        Bitmap picture = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        run(new PhotoCapture(() -> picture), direct, new ExpoCameraView$takePicture$1() {
            @Override
            public void onCaptureStarted() {
                calls.add("started");
            }

            @Override
            public void onCaptureSuccess(Bitmap p) {
                calls.add(p);
            }
        }, 0);
        assertEquals(List.of("started", picture), calls);

        D_2 live = new D_2();
        ObserverCallback old = v -> calls.add("old " + v);
        ObserverCallback now = v -> calls.add("new " + v);
        live.f(old);
        run(new ObserverHolder(live), old, now, 1);
        live.setValue("x");
        assertEquals("new x", calls.get(calls.size() - 1));
        assertFalse(calls.contains("old x"));

        MediaPeriodInfo period = new MediaPeriodInfo("p", 1);
        LoadInfo load = new LoadInfo(2, null);
        run(new EventHolder(3, period), (G4.DownstreamListener) (w, id, info) -> calls.add(List.of(w, id, info)),
            load, 2);
        assertEquals(List.of(3, period, load), calls.get(calls.size() - 1));

        MapHolder holder = new MapHolder();
        RegistryEntry entry = new RegistryEntry();
        run(holder, entry, new AbstractMap.SimpleEntry<Object, Object>("k", "v"), 5);
        assertSame(entry, ((RegistryMap) holder.registry).get("k"));
        assertEquals("v", entry.value);

        CodecErrorListener errors = calls::add;
        Throwable cause = new RuntimeException("boom");
        run(errors, "failed", cause, 19);
        CodecError error = (CodecError) calls.get(calls.size() - 1);
        assertEquals("failed", error.getMessage());
        assertSame(cause, error.getCause());

        ListenerRegistry registry = new ListenerRegistry("current");
        StateObserver observer = calls::add;
        new DispatchRunnable(registry, observer, direct).run();
        assertSame(direct, registry.observers.get(observer));
        assertEquals("current", calls.get(calls.size() - 1));
    }

    @Test
    public void kind3SignalsOnceAndKinds4And6RunOneBranch() {
        int[] signals = {0};
        java.util.concurrent.locks.Condition condition = (java.util.concurrent.locks.Condition)
            java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {java.util.concurrent.locks.Condition.class}, (p, m, a) -> {
                    signals[0] += m.getName().equals("signal") ? 1 : 0;
                    return null;
                });
        Ref.BooleanRef flag = new Ref.BooleanRef();
        java.util.concurrent.locks.ReentrantLock lock = new java.util.concurrent.locks.ReentrantLock();
        run(lock, flag, condition, 3);
        run(lock, flag, condition, 3);
        assertTrue(flag.element);
        assertEquals(1, signals[0]);
        assertFalse(lock.isLocked());

        TaskQueue queue = new TaskQueue();
        N.DisposableJob job = new N.DisposableJob();
        Runnable released = () -> calls.add("released");
        Runnable live = () -> calls.add("live");
        run(queue, released, live, 4);
        run(job, released, live, 6);
        queue.release();
        job.release();
        run(queue, released, live, 4);
        run(job, released, live, 6);
        assertEquals(List.of("live", "live", "released", "released"), calls);
    }

    @Test
    public void kind7ReleasesOnlyAnUnservicedRequest() {
        VideoEncoder recorder = new VideoEncoder(null, direct, new SerialExecutor(direct), new ListenerRegistry(null));
        VideoSource unserviced = new VideoSource(new Size(4, 4));
        recorder.activeSurfaceRequest = unserviced;
        VideoSource request = new VideoSource(new Size(8, 8));
        VideoConfig config = new VideoConfig(1);
        run(recorder, request, config, 7);
        assertTrue(unserviced.isReleased());
        assertSame(request, recorder.activeSurfaceRequest);
        assertSame(request, recorder.setupRequest);
        assertSame(config, recorder.surfaceConfig);
        assertTrue(recorder.setupForced);

        request.completer.set(null);
        run(recorder, new VideoSource(new Size(8, 8)), config, 7);
        assertFalse(request.isReleased());
    }

    @Test
    public void kind8SessionOutcomesByState() {
        U.EncoderConfig spec = new U.EncoderConfig("video/avc", 8, 8, 1000);
        Function<Object, Object> factory = c -> List.of("encoder", c);
        VideoEncoder recorder = new VideoEncoder(factory, direct, new SerialExecutor(direct), new ListenerRegistry(spec));
        RecorderState state = new RecorderState(recorder);
        VideoConfig config = new VideoConfig(0);
        VideoSource request = new VideoSource(new Size(8, 8));
        EncoderSession first = recorder.encoderSession;

        // not initialized: a new session is configured and ends ready with the factory's encoder
        run(state, request, config, 8);
        EncoderSession made = recorder.encoderSession;
        assertNotSame(first, made);
        assertSame(request, made.surfaceRequest);
        assertEquals(4, made.state);
        assertEquals(List.of("encoder", spec), made.encoder);
        assertSame(made, recorder.configuredSession);

        // ready and bound to this request: kept; another request gets a new session
        run(state, request, config, 8);
        assertSame(made, recorder.encoderSession);
        run(state, new VideoSource(new Size(8, 8)), config, 8);
        assertNotSame(made, recorder.encoderSession);

        // a serviced request is ignored whatever the state; an unknown state throws
        recorder.encoderSession.state = 6;
        EncoderSession odd = recorder.encoderSession;
        VideoSource serviced = new VideoSource(new Size(8, 8));
        serviced.completer.set(null);
        run(state, serviced, config, 8);
        assertSame(odd, recorder.encoderSession);
        assertThrows(IllegalStateException.class, () -> run(state, request, config, 8));
    }

    @Test
    public void kinds9And10SessionAndAudioSourceRules() {
        SessionConfigBuilder builder = new SessionConfigBuilder();
        ListenerToken token = new ListenerToken();
        builder.captureConfig.callbacks.add(token);
        builder.listeners.add(token);
        AtomicBoolean cancelled = new AtomicBoolean();
        run(cancelled, builder, token, 9);
        assertTrue(cancelled.get());
        assertTrue(builder.captureConfig.callbacks.isEmpty() && builder.listeners.isEmpty());

        AudioRecorder source = new AudioRecorder();
        SerialExecutor executor = new SerialExecutor(direct);
        ObserverHolder callback = new ObserverHolder(null);
        run(source, executor, callback, 10);
        assertSame(executor, source.callbackExecutor);
        assertSame(callback, source.callback);
        for (int started : new int[] {2, 3}) {
            source.state = started;
            assertThrows(AssertionError.class, () -> run(source, executor, new ObserverHolder(null), 10));
        }
        source.state = 4;
        run(source, executor, new ObserverHolder(null), 10);
        assertSame(callback, source.callback);
    }

    @Test
    public void kind12StoresDecoratedEventsOfRegisteredBackends() {
        TransportRuntime runtime = new TransportRuntime(new Scheduler());
        TransportEvent decorated = new TransportEvent("decorated");
        runtime.backendRegistry.put("cct", (Q3.TransportFactory) e -> decorated);
        new DispatchRunnable(runtime, new TransportContext("cct"), e -> { }, new TransportEvent("raw")).run();
        assertEquals(List.of(decorated), runtime.stored("cct"));
        new DispatchRunnable(runtime, new TransportContext("none"), e -> { }, new TransportEvent("raw")).run();
        assertTrue(runtime.stored("none").isEmpty());
    }

    @Test
    public void kinds14To18ChainFuturesAndReachMediaListeners() throws Exception {
        com.google.common.util.concurrent.D_2 out = new com.google.common.util.concurrent.D_2();
        run(new H.ImmediateFuture(2, 0), out, (com.google.common.util.concurrent.q_2)
            v -> new H.ImmediateFuture((Integer) v + 1, 0), 14);
        assertEquals(3, out.get());
        com.google.common.util.concurrent.D_2 done = new com.google.common.util.concurrent.D_2();
        run(done, (Runnable) () -> calls.add("work"), "value", 15);
        assertEquals("value", done.get());

        Format format = new Format.Builder().build();
        DecoderReuseEvaluation reuse = new DecoderReuseEvaluation("c", format, format, 0, 1);
        run(new AudioRendererEventListener.EventDispatcher(new Handler(Looper.getMainLooper()),
            new AudioRendererEventListener() {
                @Override
                public void onAudioInputFormatChanged(Format f, DecoderReuseEvaluation e) {
                    calls.add(e);
                }
            }), format, reuse, 16);
        shadowOf(Looper.getMainLooper()).idle();
        MediaSource.MediaPeriodId id = new MediaSource.MediaPeriodId("p");
        Exception drmError = new Exception("drm");
        run(new DrmSessionEventListener.EventDispatcher().withParameters(5, id), new DrmSessionEventListener() {
            @Override
            public void onDrmSessionManagerError(int w, MediaSource.MediaPeriodId p, Exception e) {
                calls.add(List.of(w, p, e));
            }
        }, drmError, 17);
        MediaLoadData data = new MediaLoadData(1);
        run(new MediaSourceEventListener.EventDispatcher().withParameters(6, id), new MediaSourceEventListener() {
            @Override
            public void onDownstreamFormatChanged(int w, MediaSource.MediaPeriodId p, MediaLoadData d) {
                calls.add(List.of(w, p, d));
            }
        }, data, 18);
        assertEquals(List.of("work", reuse, List.of(5, id, drmError), List.of(6, id, data)), calls);
    }

    private CodecWrapper codec(boolean surface) throws Exception {
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> { }));
        MediaCodec media = MediaCodec.createEncoderByType("video/avc");
        CodecWrapper codec = new CodecWrapper("Encoder", surface ? new SurfaceCodec(null) : new Object(), media,
            MediaFormat.createVideoFormat("video/avc", 16, 16));
        codec.start();
        return codec;
    }

    @Test
    public void kind20FlushesOrStopsThenRestartsByState() throws Exception {
        int[][] cases = {{1, 5, 2}, {1, 6, 3}, {0, 3, 1}, {1, 7, 9}};
        for (int[] c : cases) {
            CodecWrapper codec = codec(c[0] == 1);
            codec.state = c[1];
            run(codec, new ArrayList<>(), (Runnable) () -> calls.add(codec.isFlushed), 20);
            assertEquals(c[0] == 1, calls.get(calls.size() - 1));
            assertEquals(c[2], codec.state);
        }
        CodecWrapper skipping = codec(true);
        skipping.skipFlush = true;
        skipping.state = 2;
        run(skipping, new ArrayList<>(), (Runnable) () -> calls.add(skipping.isFlushed), 20);
        assertEquals(false, calls.get(calls.size() - 1));
        assertEquals(1, skipping.state);
    }

    @Test
    public void kind22PostsUnlessErroredOrRejected() throws Exception {
        CodecWrapper codec = codec(false);
        CodecErrorListener listener = calls::add;
        run(new CodecHolder(codec), direct, listener, 22);
        assertEquals(1, calls.size());
        run(new CodecHolder(codec), (Executor) r -> {
            throw new RejectedExecutionException();
        }, listener, 22);
        assertThrows(NullPointerException.class, () -> run(new CodecHolder(codec), direct, null, 22));
        codec.state = 8;
        run(new CodecHolder(codec), direct, listener, 22);
        assertEquals(1, calls.size());
    }

    @Test
    public void kinds11And13AudioStreamAndEmojiLoading() throws Exception {
        X.AudioStream stream = new X.AudioStream(new android.media.AudioRecord(1, 16000, 16, 2, 4096));
        SerialExecutor executor = new SerialExecutor(direct);
        app.callbacks.DispatchCallback sink = new app.callbacks.DispatchCallback(6, false);
        run(new X.AudioStreamHolder(stream), sink, executor, 11);
        X.RecordingCallback recording = stream.recordingCallback;
        run(new X.AudioStreamHolder(stream), sink, executor, 11);
        assertSame(sink, stream.callback);
        assertSame(executor, stream.callbackExecutor);
        assertSame(recording, stream.recordingCallback);
        stream.started.set(true);
        assertThrows(IllegalStateException.class, () -> run(new X.AudioStreamHolder(stream), sink, new SerialExecutor(direct), 11));
        assertSame(executor, stream.callbackExecutor);

        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        E5.EmojiCallback callback = new E5.EmojiCallback() {
            public void onLoaded(Object metadata) {
                calls.add(metadata);
            }

            public void onFailed(Throwable e) {
                calls.add(e.getMessage());
            }
        };
        java.util.concurrent.ThreadPoolExecutor pool = new java.util.concurrent.ThreadPoolExecutor(1, 1, 1,
            java.util.concurrent.TimeUnit.SECONDS, new java.util.concurrent.LinkedBlockingQueue<>());
        run(new Q1.EmojiInitializer(context), callback, pool, 13);
        assertEquals("EmojiCompat font provider not available on this device.", calls.get(0));
        assertTrue(pool.isShutdown());

        android.content.pm.ProviderInfo provider = new android.content.pm.ProviderInfo();
        provider.authority = "fonts";
        provider.packageName = "fonts.app";
        provider.name = "Fonts";
        provider.applicationInfo = new android.content.pm.ApplicationInfo();
        provider.applicationInfo.flags = android.content.pm.ApplicationInfo.FLAG_SYSTEM;
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.providerInfo = provider;
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
            new android.content.Intent(E5.EmojiFontProvider.ACTION_LOAD_EMOJI_FONT), info);
        shadowOf(context.getPackageManager()).addOrUpdateProvider(provider);
        java.util.concurrent.ThreadPoolExecutor second = new java.util.concurrent.ThreadPoolExecutor(1, 1, 1,
            java.util.concurrent.TimeUnit.SECONDS, new java.util.concurrent.LinkedBlockingQueue<>());
        run(new Q1.EmojiInitializer(context), callback, second, 13);
        assertTrue(second.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals("fonts", ((android.content.pm.ProviderInfo) calls.get(1)).authority);
    }

    @Test
    public void hostKinds23To26ReachTheirTargets() {
        com.facebook.react.jstasks.HeadlessJsTaskContext js = new com.facebook.react.jstasks.HeadlessJsTaskContext();
        com.facebook.react.HeadlessJsTaskService service = new com.facebook.react.HeadlessJsTaskService() { };
        run(js, new com.facebook.react.jstasks.HeadlessJsTaskConfig("sync", 0), service, 23);
        int id = service.getActiveTasks().iterator().next();
        assertTrue(js.isTaskRunning(id));

        com.facebook.react.ReactInstanceManager manager = new com.facebook.react.ReactInstanceManager();
        com.facebook.react.bridge.ReactApplicationContext react = new com.facebook.react.bridge.ReactApplicationContext(
            org.robolectric.RuntimeEnvironment.getApplication());
        run(manager, new com.facebook.react.ReactInstanceEventListener[] {calls::add}, react, 24);
        assertSame(react, manager.getCurrentReactContext());

        com.facebook.react.devsupport.PausedInDebuggerOverlayDialogManager overlay =
            new com.facebook.react.devsupport.PausedInDebuggerOverlayDialogManager();
        run(overlay, "Paused", (com.facebook.react.devsupport.interfaces.DevSupportManager
            .PausedInDebuggerOverlayCommandListener) () -> calls.add("resume"), 25);
        assertEquals("Paused", overlay.getMessage());
        overlay.resume();

        L5.CompletionSource completion = new L5.CompletionSource();
        android.content.Intent intent = new android.content.Intent("message");
        com.google.firebase.messaging.h_2 messaging = new com.google.firebase.messaging.h_2() {
            @Override
            public void handleIntent(android.content.Intent i) {
                calls.add(i);
                throw new IllegalStateException("bad message");
            }
        };
        assertThrows(IllegalStateException.class, () -> run(messaging, intent, completion, 26));
        assertTrue(completion.getTask().isComplete());
        assertEquals(List.of(react, "resume", intent), calls);
    }

    @Test
    public void kind27UpdatesThePeriodQueue() {
        androidx.media3.common.Player player = new androidx.media3.common.SimpleBasePlayer(Looper.getMainLooper()) {
            @Override
            protected State getState() {
                return new State.Builder().setPlaylist(List.of(new MediaItemData.Builder("item").build())).build();
            }
        };
        d4.TimelineHolder holder = new d4.TimelineHolder(player);
        u.PeriodQueueTracker tracker = holder.playerContext.queueTracker;
        MediaPeriodInfo playing = new MediaPeriodInfo(player.getCurrentTimeline().getUidOfPeriod(0), 0);
        MediaPeriodInfo reading = new MediaPeriodInfo("other", 1);
        run(holder, new o6.TimelineSource().add(playing).add(reading), reading, 27);
        assertEquals(List.of(playing, reading), tracker.periodQueue);
        assertSame(playing, tracker.playingPeriod);
        assertSame(reading, tracker.readingPeriod);
        assertSame(playing, tracker.currentPlayerPeriod);
        assertTrue(tracker.periodTimelines.containsKey(playing));
        assertFalse(tracker.periodTimelines.containsKey(reading));

        run(holder, new o6.TimelineSource(), new MediaPeriodInfo("x", 2), 27);
        assertSame(reading, tracker.readingPeriod);
        assertTrue(tracker.periodQueue.equals(List.of()));
    }

    @Test
    public void kind28KeepsOrReleasesTheRequest() {
        e0.SurfaceViewImpl view = new e0.SurfaceViewImpl(
            new android.view.SurfaceView(org.robolectric.RuntimeEnvironment.getApplication()));
        VideoSource request = new VideoSource(new Size(8, 6));
        D.EventTask listener = new D.EventTask(null, null, null, 4);
        run(view, request, listener, 28);
        assertSame(request, view.surfaceCallback.surfaceRequest);
        assertSame(listener, view.surfaceCallback.listener);
        assertEquals(new Size(8, 6), view.surfaceCallback.targetSize);

        view.surfaceCallback.pendingRelease = true;
        VideoSource next = new VideoSource(new Size(8, 6));
        run(view, next, listener, 28);
        assertTrue(request.isReleased() && next.isReleased() && next.isServiced());
        assertFalse(view.surfaceCallback.pendingRelease);
        assertNull(view.surfaceCallback.surfaceRequest);
    }

    @Test
    public void otherKindsWriteTheStagedImageAndAlwaysUnstageIt() throws Exception {
        java.io.File dir = java.nio.file.Files.createTempDirectory("cache").toFile();
        for (java.io.File target : new java.io.File[] {dir, new java.io.File(dir, "missing")}) {
            g3.DiskCacheWriter writer = new g3.DiskCacheWriter(target);
            l2.CacheEntryKey key = new l2.CacheEntryKey("img");
            m3.ImageBuffer image = new m3.ImageBuffer(new byte[] {1, 2});
            writer.pendingStore.put(key, image);
            try {
                run(writer, key, image, 29);
                assertEquals(2, writer.fileFor(key).length());
            } catch (Exception e) {
                assertTrue(e instanceof java.io.IOException);
                assertFalse(writer.fileFor(key).exists());
            }
            assertTrue(writer.pendingStore.isEmpty() && image.isClosed());
        }
    }
}
