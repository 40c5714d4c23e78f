/*
 * Drives the VoicePlayback module and VoicePlaybackService together under Robolectric with real
 * clips: each test starts the app harness, sends PLAY intents the way the connection layer does or
 * calls module methods, then runs the main looper until an expected VOICE_PLAYBACK_EVENT appears
 * and compares the ordered event list. Clips are WAV files generated into temp files, so playback
 * goes through the real player and clip length sets how long each test waits. tearDown clears the
 * static playback listener and destroys the services, so one test's listener or queue cannot reach
 * the next test.
 */
package com.syrinex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The VoicePlayback module and VoicePlaybackService with the real ExoPlayer. */
@RunWith(RobolectricTestRunner.class)
public class VoicePlaybackTest {
    private AppHarness app;
    private VoicePlaybackModule voice;
    /**
     * One promise is shared by every module call; none of these tests inspects how it was settled.
     */
    private final Promise promise = new Promise();

    @Before
    public void setUp() {
        app = AppHarness.start();
        voice = app.module("VoicePlayback");
    }

    @After
    public void tearDown() {
        VoicePlaybackService.setPlaybackListener(null);
        app.destroyServices();
    }

    /** A PLAY as the connection layer sends it (no FORCE_PLAY). */
    private Intent playIntent(String conversationId, String url, String senderId, String id, long createdAtMs, long serverNowMs) {
        // Carries the sender id and both timestamps that the dropping rules in
        // unjoinedOwnStaleAndRepeatedClipsAreDropped act on; senderName is always "Ann".
        return new Intent(app.reactContext, VoicePlaybackService.class)
                .setAction(VoicePlaybackService.ACTION_PLAY)
                .putExtra("conversationId", conversationId).putExtra("audioUrl", url)
                .putExtra("senderName", "Ann").putExtra("senderId", senderId).putExtra("transmissionId", id)
                .putExtra("createdAtMs", createdAtMs).putExtra("serverNowMs", serverNowMs);
    }

    private void play(String conversationId, String url, String senderId, String id, long createdAtMs, long serverNowMs) {
        // Each PLAY is delivered before the next one is sent, so the event order the tests expect
        // follows call order.
        app.reactContext.startService(playIntent(conversationId, url, senderId, id, createdAtMs, serverNowMs));
        app.deliver();
    }

    /** Runs the main looper with its clock close to real time until done or the deadline. */
    private void runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        app.until(done, timeoutMs, 5, 5);
    }

    /** VOICE_PLAYBACK_EVENTs the JS side got, as "ACTION:transmissionId". */
    private List<String> events() {
        List<String> out = new ArrayList<>();
        for (Object e : app.events("VOICE_PLAYBACK_EVENT")) {
            ReadableMap m = (ReadableMap) e;
            // "VOICE_PLAYBACK_" is 15 characters, so "VOICE_PLAYBACK_STARTED" with transmission t1
            // becomes "STARTED:t1".
            out.add(m.getString("action").substring(15) + ":" + m.getString("transmissionId"));
        }
        return out;
    }

    private BooleanSupplier seen(String event) {
        // The list is rebuilt on every poll, so the supplier sees events that arrive while
        // runUntil is turning the looper.
        return () -> events().contains(event);
    }

    /** A mono 16-bit PCM WAV of a 440 Hz tone. */
    static File wavFile(double seconds) throws Exception {
        // Example: at 8000 samples a second, 0.3 s gives n = 2400 samples, 4800 data bytes and a
        // 4844-byte file once the 44-byte header is added.
        int rate = 8000, n = (int) (rate * seconds);
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: RIFF size (36 + data bytes), fmt chunk of 16 bytes, PCM format
        // 1, one channel, sample rate, byte rate (rate × 2), block align 2, 16 bits, then the data
        // chunk length.
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n * 2);
        // An amplitude of 8000 stays well inside the signed 16-bit range, so the cast never wraps.
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        File f = File.createTempFile("clip", ".wav");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
        return f;
    }

    static String wav(double seconds) throws Exception {
        // A file URI lets the player read the clip locally without any server.
        return wavFile(seconds).toURI().toString();
    }

    @Test
    public void joinedRoomsPersistAcrossServiceInstances() {
        voice.joinVoiceRoom("c1", "One", promise);
        voice.joinVoiceRoom("c2", "Two", promise);
        // After leaving c1, only c2 should remain joined.
        voice.leaveVoiceRoom("c1", promise);
        app.deliver();
        // The room set is read from a separately created service, so it passes only if the joins
        // outlive the running instance.
        assertEquals(Collections.singleton("c2"), roomsOfANewService());

        voice.leaveAllVoiceRooms(promise);
        app.deliver();
        assertTrue(roomsOfANewService().isEmpty());
    }

    private static Set<String> roomsOfANewService() {
        // create() runs onCreate so the instance loads its joined rooms; it is destroyed right
        // after the read so it does not linger next to the harness's service.
        ServiceController<VoicePlaybackService> fresh = Robolectric.buildService(VoicePlaybackService.class).create();
        Set<String> rooms = fresh.get().getJoinedRoomIds();
        fresh.destroy();
        return rooms;
    }

    @Test
    public void clipsOfAJoinedRoomPlayInOrderAndAFailingOneIsSkipped() throws Exception {
        List<String> heard = new ArrayList<>();
        // The listener is static, which is why tearDown resets it to null.
        VoicePlaybackService.setPlaybackListener(new VoicePlaybackService.VoicePlaybackListener() {
            public void onPlaybackStarted(String c, String sender, String group) { heard.add("started " + c + " " + sender + " " + group); }
            public void onPlaybackFinished(String c) { heard.add("finished " + c); }
            public void onPlaybackError(String c, String error) { heard.add("error " + c); }
        });
        File junk = File.createTempFile("junk", ".wav");
        junk.deleteOnExit();
        // A .wav name with text content makes the player fail on t2; t3 must still play
        // afterwards.
        Files.write(junk.toPath(), "not audio at all".getBytes(StandardCharsets.UTF_8));
        voice.joinVoiceRoom("c1", "Dispatch", promise);
        app.deliver();
        String clip = wav(0.3);
        play("c1", clip, "u2", "t1", 0, 0);
        play("c1", junk.toURI().toString(), "u2", "t2", 0, 0);
        play("c1", clip, "u2", "t3", 0, 0);
        // Waiting only for the last event is enough because the events arrive in queue order.
        runUntil(seen("FINISHED:t3"), 20_000);

        assertEquals(Arrays.asList("STARTED:t1", "FINISHED:t1", "ERROR:t2", "STARTED:t3", "FINISHED:t3"), events());
        // groupName comes from the name given when joining, not from the PLAY intent.
        assertEquals("Dispatch", ((ReadableMap) app.events("VOICE_PLAYBACK_EVENT").get(0)).getString("groupName"));
        assertEquals(Arrays.asList("started c1 Ann Dispatch", "finished c1", "error c1",
                "started c1 Ann Dispatch", "finished c1"), heard);
    }

    @Test
    public void unjoinedOwnStaleAndRepeatedClipsAreDropped() throws Exception {
        // Storing the user id "me" is what makes the PLAY with senderId "me" count as the user's
        // own clip.
        app.reactContext.getSharedPreferences("WhiteHeartPrefs", 0).edit().putString("userId", "me").commit();
        voice.joinVoiceRoom("c1", "One", promise);
        app.deliver();
        String clip = wav(0.2);
        long now = System.currentTimeMillis();
        play("c2", clip, "u2", "not-joined", 0, 0);
        play("c1", clip, "me", "own", 0, 0);
        // With a server clock given, a clip 30 s old is already dropped.
        play("c1", clip, "u2", "stale-30s-synced", now - 30_000, now);
        play("c1", clip, "u2", "stale-70s", now - 70_000, 0);
        // Without a server clock (serverNowMs 0), a 30 s age still plays while a 70 s age is
        // dropped.
        play("c1", clip, "u2", "live-30s-unsynced", now - 30_000, 0);
        // playVoiceTransmission plays even in the unjoined room c2; the later PLAY with the same
        // id "forced" is dropped as a repeat.
        voice.playVoiceTransmission("c2", clip, "Bo", "u3", null, "forced", 0, 0, promise);
        app.deliver();
        play("c1", clip, "u2", "forced", 0, 0);
        runUntil(seen("FINISHED:forced"), 20_000);

        assertEquals(Arrays.asList("STARTED:live-30s-unsynced", "FINISHED:live-30s-unsynced",
                "STARTED:forced", "FINISHED:forced"), events());
    }

    @Test
    public void stopPlaybackClearsTheQueue() throws Exception {
        voice.joinVoiceRoom("c1", "One", promise);
        app.deliver();
        // A 3 s clip is still playing when the stop arrives, and t2 is waiting behind it.
        play("c1", wav(3), "u2", "t1", 0, 0);
        play("c1", wav(0.2), "u2", "t2", 0, 0);
        runUntil(seen("STARTED:t1"), 20_000);
        voice.stopPlayback(promise);
        app.deliver();
        VoicePlaybackService stopped = app.service(VoicePlaybackService.class);
        // The STOP ends the service through stopSelf, not through the test stopping it.
        assertTrue(shadowOf(stopped).isStoppedBySelf());

        // The next PLAY goes to the stopped instance itself (a new one would start with an empty
        // queue): the STOP has cleared its queue and playing state.
        stopped.onStartCommand(playIntent("c1", wav(0.2), "u2", "t3", 0, 0), 0, 100);
        runUntil(seen("FINISHED:t3"), 20_000);
        // Neither FINISHED:t1 nor anything for t2 appears, showing the stop cut the current clip
        // and dropped the queued one.
        assertEquals(Arrays.asList("STARTED:t1", "STARTED:t3", "FINISHED:t3"), events());
    }

    @Test
    public void prepareWatchdogMovesOnFromAClipThatNeverGetsReady() throws Exception {
        // A loopback socket on a free port that accepts the connection but never writes, so the
        // player's request for t1 hangs waiting for data.
        try (ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            silent.setSoTimeout(20_000);
            voice.joinVoiceRoom("c1", "One", promise);
            app.deliver();
            play("c1", "http://127.0.0.1:" + silent.getLocalPort() + "/t1.wav", "u2", "t1", 0, 0);
            play("c1", wav(0.2), "u2", "t2", 0, 0);
            try (Socket held = silent.accept()) {
                // 300 ms of real time for the player to connect; t1 never becomes ready, so no
                // event is sent yet.
                runUntil(() -> false, 300); // the player connects and waits for data
                assertTrue(events().isEmpty());
                // Advancing the looper clock by 20 s fires the prepare watchdog without waiting in
                // real time.
                AppHarness.idleFor(20_000);
                runUntil(seen("FINISHED:t2"), 20_000);
            }
        }
        // The hanging t1 leaves no event at all, not even ERROR; only t2 is reported.
        assertEquals(Arrays.asList("STARTED:t2", "FINISHED:t2"), events());
    }

    @Test
    public void voiceTransmissionFromTheServerReachesJsAsStarted() throws Exception {
        File clip = wavFile(0.3);
        // The backend accepts the given access and refresh tokens and serves the clip's directory
        // under /clips.
        try (BackendServer server = new BackendServer("tok-1", "ref-1", clip.getParentFile())) {
            voice.joinVoiceRoom("c1", "Dispatch", promise);
            BackgroundConnectionModule connection = app.module("BackgroundConnection");
            connection.startService("tok-1", "ref-1", "me", server.url, promise);
            app.deliver();
            // The emit is held back until the connection has announced presence, so the voice
            // event is not sent before the client is listening.
            runUntil(() -> server.lines.stream().anyMatch(l -> l.startsWith("EVENT presence:announce_global")), 20_000);
            // The JSON carries the conversation, transmission id, an audio URL served by the
            // backend and the sender's id and name.
            assertEquals(200, server.post("/emit/voice", "{\"conversationId\":\"c1\",\"transmission\":{\"id\":\"t9\","
                    + "\"audioUrl\":\"" + server.url + "/clips/" + clip.getName() + "\",\"sender\":{\"id\":\"u2\",\"name\":\"Ann\"}}}"));
            runUntil(seen("STARTED:t9"), 20_000);
        }
        ReadableMap started = (ReadableMap) app.events("VOICE_PLAYBACK_EVENT").get(0);
        // Unlike events(), this checks the full action name and the fields the JS side reads.
        assertEquals("VOICE_PLAYBACK_STARTED", started.getString("action"));
        assertEquals("t9", started.getString("transmissionId"));
        assertEquals("Ann", started.getString("senderName"));
        assertEquals("Dispatch", started.getString("groupName"));
    }
}
