/*
 * Drives the background connection module end to end under Robolectric against a local
 * BackendServer that logs what it sees as text lines such as CONNECT, REFUSED, REFRESH ok, EVENT
 * and DISCONNECT. Most tests call start, which builds the server, boots AppHarness and calls
 * startService. They then assert on the server's line log through count and index, and on the
 * connectionStatusChanged events JS received through statuses. jwt builds tokens with a chosen
 * expiry, so a test can pick a token the server accepts, one it refuses, or one close to expiry.
 * AppHarness.idleFor moves posted delays forward, so minute-long retry timers are reached without
 * waiting that long in real time.
 */
package com.syrinex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.provider.Settings;

import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The connection layer through the module, ConnectionService and NativeWebSocketManager against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * The refresh token the server is built with; tests that pass a different value, such as
     * "wrong", get every refresh refused.
     */
    private static final String REFRESH = "refresh-1";
    private BackendServer server;
    private AppHarness app;
    private BackgroundConnectionModule module;

    /**
     * Runs after every test; the null checks matter because the battery test never calls start, so
     * server stays null there.
     */
    @After
    public void tearDown() {
        if (app != null) app.destroyServices();
        if (server != null) server.close();
    }

    /** A JWT-shaped token whose exp is the given number of seconds from now. */
    static String jwt(long expiresIn) {
        // URL-safe Base64 without padding, the alphabet JWT segments use; the signature is literal
        // text, so only the header and exp payload are real.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // exp is in epoch seconds, e.g. expiresIn 3600 at a clock of 1,000,000,000 ms gives exp
        // 1,003,600.
        long exp = System.currentTimeMillis() / 1000 + expiresIn;
        return b64.encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(("{\"exp\":" + exp + "}").getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    /** Starts the stand-in (accepting token accepted), the app, and startService with token and refresh. */
    private void start(String accepted, String token, String refresh, String... serverOptions) throws Exception {
        // The server accepts only the accepted token on connect, and serverOptions are passed
        // through, e.g. "--refuse-all".
        server = new BackendServer(accepted, REFRESH, null, serverOptions);
        app = AppHarness.start();
        // Only ConnectionService runs; the starts of other services are kept to be looked at.
        app.keep.add(VoicePlaybackService.class);
        // The module is looked up by its registered bridge name.
        module = app.module("BackgroundConnection");
        // app.call runs the bridge method with a promise and returns what it was resolved with, so
        // a failed start shows up as a mismatched message.
        assertEquals("Service started successfully",
                app.call(p -> module.startService(token, refresh, "driver-1", server.url, p)));
    }

    /** Runs until the condition holds, for at most ms; posted delays pass five times faster. */
    private boolean until(BooleanSupplier condition, long ms) throws InterruptedException {
        // Returns false on timeout instead of throwing, so callers can pass the status list or
        // server lines as the assertion message.
        return app.until(condition, ms, 100, 20);
    }

    /**
     * Counts log lines by prefix, so "CONNECT " does not match "DISCONNECT" lines, and a count
     * taken early can grow later.
     */
    private int count(String prefix) {
        int n = 0;
        for (String line : server.lines) {
            if (line.startsWith(prefix)) n++;
        }
        return n;
    }

    /**
     * Returns the first match or -1; since -1 orders before every real position, order checks only
     * mean something once the earlier line is known to exist.
     */
    private int index(String prefix) {
        for (int i = 0; i < server.lines.size(); i++) {
            if (server.lines.get(i).startsWith(prefix)) return i;
        }
        return -1;
    }

    /**
     * null when JS has received no status event yet.
     */
    private String lastStatus() {
        List<String> all = statuses();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** The statuses (with ":reason" when given) JS got as connectionStatusChanged, in order. */
    private List<String> statuses() {
        List<String> out = new ArrayList<>();
        for (Object data : app.events("connectionStatusChanged")) {
            ReadableMap map = (ReadableMap) data;
            // A status with a reason becomes one string, e.g. status disconnected with reason
            // auth_required gives "disconnected:auth_required".
            out.add(map.getString("status") + (map.hasKey("reason") ? ":" + map.getString("reason") : ""));
        }
        return out;
    }

    private boolean connected() throws InterruptedException {
        // Looks for "connected" anywhere in the history, not only as the latest status, for up to
        // 10 s.
        return until(() -> statuses().contains("connected"), 10000);
    }

    private SharedPreferences prefs() {
        // startService saves the login here, and these private preferences outlive the service.
        return app.reactContext.getSharedPreferences("WhiteHeartPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void startServiceConnectsAnnouncesPresenceAndSavesCredentials() throws Exception {
        // The same hour-long token is both the one the server accepts and the one sent, so neither
        // a refresh nor a refusal is needed.
        String token = jwt(3600);
        start(token, token, REFRESH);
        assertTrue(statuses().toString(), connected());
        assertTrue(server.awaitLine("CONNECT " + token, 2000));
        assertTrue(server.awaitLine("EVENT presence:announce_global {\"status\":\"online\"}", 2000));
        // The server pings every 200 ms and drops a socket whose pong is a second late.
        Thread.sleep(2000);
        // No DISCONNECT across ten ping periods shows the client answers every ping in time.
        assertEquals(0, count("DISCONNECT"));
        assertNotNull(shadowOf(app.service(ConnectionService.class)).getLastForegroundNotification());
        // Low importance: the status updates re-post the notification without sound.
        assertEquals(NotificationManager.IMPORTANCE_LOW, app.application.getSystemService(NotificationManager.class)
                .getNotificationChannel("whiteheart_connection").getImportance());
        assertEquals(token, prefs().getString("authToken", null));
        assertEquals(REFRESH, prefs().getString("refreshToken", null));
        assertEquals("driver-1", prefs().getString("userId", null));
        assertEquals(server.url, prefs().getString("apiUrl", null));
    }

    @Test
    public void syncReportsTheStateStopKeepsAndLogoutClearsTheCredentials() throws Exception {
        String token = jwt(3600);
        start(token, token, REFRESH);
        assertTrue(connected());
        // Cleared so the sync below is the only source of status events.
        app.events.clear();
        app.call(module::syncConnectionStatus);
        assertEquals(List.of("connected"), statuses());
        assertEquals(true, app.call(module::isServiceRunning));

        app.call(module::stopService);
        // stopService makes the service stop itself, which closes the socket, while the saved
        // token stays.
        assertTrue(shadowOf(app.service(ConnectionService.class)).isStoppedBySelf());
        assertTrue(server.awaitLine("DISCONNECT", 2000));
        assertEquals(token, prefs().getString("authToken", null));
        // The stopped service is gone; a sync starts a new one that finds the saved login.
        app.call(module::syncConnectionStatus);
        assertEquals("connecting", lastStatus());

        // logoutService clears all three credential keys; a sync afterwards has no login and
        // reports the reason not_logged_in.
        app.call(module::logoutService);
        assertNull(prefs().getString("authToken", null));
        assertNull(prefs().getString("refreshToken", null));
        assertNull(prefs().getString("userId", null));
        app.call(module::syncConnectionStatus);
        assertEquals("disconnected:not_logged_in", lastStatus());
    }

    @Test
    public void anExpiringTokenIsRefreshedBeforeConnecting() throws Exception {
        // Thirty seconds from expiry, and the server accepts neither given token, so only a token
        // issued by the refresh can connect.
        String expiring = jwt(30);
        start("other", expiring, REFRESH);
        assertTrue(connected());
        String fresh = prefs().getString("authToken", null);
        assertTrue(server.awaitLine("CONNECT " + fresh, 2000));
        assertNotEquals(expiring, fresh);
        // No refusal shows the expiring token was never sent on the socket.
        assertEquals(0, count("REFUSED"));
        assertTrue(index("REFRESH ok") < index("CONNECT " + fresh));
    }

    @Test
    public void aRefusedTokenGoesThroughTheRefreshBurstAndConnects() throws Exception {
        // Far from expiry, so the client only learns the token is bad when the server refuses it.
        String refused = jwt(3600);
        start("other", refused, REFRESH);
        assertTrue(statuses().toString(), connected());
        String fresh = prefs().getString("authToken", null);
        assertTrue(server.awaitLine("CONNECT " + fresh, 2000));
        // Checks the refusal is present before the order checks below, since index would give -1
        // for a missing line.
        assertTrue(server.lines.toString(), index("REFUSED " + refused) >= 0);
        assertTrue(index("REFUSED " + refused) < index("REFRESH ok"));
        assertTrue(index("REFRESH ok") < index("CONNECT " + fresh));
    }

    @Test
    public void refusalsAfterGoodRefreshesStillSpendTheBurstOnceEach() throws Exception {
        // With --refuse-all, even refreshed tokens are refused: the original plus three refreshed
        // tokens make four refusals, after which the fast burst of three refreshes is spent.
        start("other", jwt(3600), REFRESH, "--refuse-all");
        assertTrue(server.lines.toString(), until(() -> count("REFUSED") == 4, 10000));
        // Idles a minute of posted delays, then sleeps so any work started on other threads
        // reaches the server before counting.
        AppHarness.idleFor(60_000);
        Thread.sleep(300);
        assertEquals(3, count("REFRESH ok"));
        assertEquals(4, count("REFUSED"));
        // The fourth refusal posts one slow retry, not one per report of it.
        AppHarness.idleFor(300_000);
        // Polls up to 100 × 20 ms for the slow retry's refresh, then waits another 500 ms so a
        // duplicate retry would also have been logged.
        for (int i = 0; i < 100 && count("REFRESH ok") < 4; i++) Thread.sleep(20);
        Thread.sleep(500);
        assertEquals(4, count("REFRESH ok"));
    }

    @Test
    public void aWrongRefreshTokenEndsInTheSlowRetry() throws Exception {
        // Every refresh with the wrong token is refused, so the client spends three fast refreshes
        // and then reports auth_required.
        start("other", jwt(3600), "wrong");
        assertTrue(server.lines.toString(), until(() -> count("REFRESH refused") == 3, 10000));
        // The fast burst is spent: nothing more for a minute, then a retry five minutes on.
        AppHarness.idleFor(60_000);
        Thread.sleep(300);
        assertEquals(3, count("REFRESH refused"));
        assertEquals("disconnected:auth_required", lastStatus());
        AppHarness.idleFor(300_000);
        // After five idled minutes the slow retry tries one more refresh, checked within 5 s of
        // real time.
        assertTrue(until(() -> count("REFRESH refused") > 3, 5000));
        // No socket is ever accepted, since the token never changes from the first one.
        assertEquals(0, count("CONNECT"));
    }

    @Test
    public void aVoiceTransmissionFromAnotherSenderReachesVoicePlayback() throws Exception {
        String token = jwt(3600);
        start(token, token, REFRESH);
        assertTrue(connected());
        // Format template: the first %s is the transmission id, the second the sender id;
        // createdAtMs 1000 and serverNow 2000 are checked in the play intent.
        String tx = "{\"conversationId\":\"c1\",\"serverNow\":2000,\"transmission\":{\"id\":\"%s\","
                + "\"audioUrl\":\"http://127.0.0.1/clips/a.m4a\",\"createdAtMs\":1000,"
                + "\"sender\":{\"id\":\"%s\",\"name\":\"Ann\"}}}";
        // Sent by driver-1, the userId given to startService, so this is the driver's own clip and
        // must not be played.
        assertEquals(200, server.post("/emit/voice", String.format(tx, "own", "driver-1")));
        assertEquals(200, server.post("/emit/voice", String.format(tx, "t2", "driver-2")));
        // Waits for the first kept start, then sleeps so a second start, if any, would also be
        // kept before counting.
        assertTrue(until(() -> !app.kept.isEmpty(), 5000));
        Thread.sleep(200);
        app.deliver();
        assertEquals(1, app.kept.size());
        Intent play = app.kept.get(0);
        // The play request is a start of VoicePlaybackService, kept rather than run because start
        // registered that class with app.keep.
        assertEquals(VoicePlaybackService.class.getName(), play.getComponent().getClassName());
        assertEquals("PLAY_VOICE", play.getAction());
        assertEquals("c1", play.getStringExtra("conversationId"));
        assertEquals("http://127.0.0.1/clips/a.m4a", play.getStringExtra("audioUrl"));
        assertEquals("Ann", play.getStringExtra("senderName"));
        assertEquals("driver-2", play.getStringExtra("senderId"));
        assertEquals("t2", play.getStringExtra("transmissionId"));
        assertEquals(1000L, play.getLongExtra("createdAtMs", 0));
        // The payload's serverNow arrives as the extra serverNowMs.
        assertEquals(2000L, play.getLongExtra("serverNowMs", 0));
    }

    @Test
    public void batteryOptimizationIsReportedAndTheExemptionAskedForOnlyWhenNeeded() {
        // No server is started: the battery calls need only the app and the power manager.
        app = AppHarness.start();
        module = app.module("BackgroundConnection");
        Application application = app.application;
        String pkg = application.getPackageName();
        PowerManager power = application.getSystemService(PowerManager.class);

        // Not exempt, so the request opens the system dialog for this package.
        shadowOf(power).setIgnoringBatteryOptimizations(pkg, false);
        assertEquals(false, app.call(module::isBatteryOptimizationDisabled));
        assertEquals("Battery optimization dialog shown", app.call(module::requestBatteryOptimizationExemption));
        Intent settings = shadowOf(application).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.getAction());
        // The dialog is aimed at this app through a package: URI.
        assertEquals("package:" + pkg, settings.getDataString());
        // The service checks on creation and broadcasts; the module emits the event.
        app.call(module::syncConnectionStatus);
        assertEquals(1, app.events("batteryOptimizationNeeded").size());
        assertTrue(((ReadableMap) app.events("batteryOptimizationNeeded").get(0)).getBoolean("needed"));

        shadowOf(power).setIgnoringBatteryOptimizations(pkg, true);
        assertEquals(true, app.call(module::isBatteryOptimizationDisabled));
        assertEquals("Already exempted from battery optimization", app.call(module::requestBatteryOptimizationExemption));
        // Already exempt: the request answers at once and opens no settings screen.
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void losingTheSocketsNetworkForcesAReconnect() throws Exception {
        String token = jwt(3600);
        start(token, token, REFRESH);
        assertTrue(connected());
        ConnectivityManager cm = app.reactContext.getSystemService(ConnectivityManager.class);
        // The network the socket opened on, which is the one later reported lost.
        Network lost = cm.getActiveNetwork();
        // The default has already moved to Wi-Fi when the socket's (mobile) network is reported lost.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        Network active = cm.getActiveNetwork();
        // Changing the active network info changes getActiveNetwork, so the lost network is no
        // longer the default.
        assertNotEquals(lost, active);
        // The new default has validated internet, so the client has somewhere to reconnect.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(active, caps);
        // Cleared so the statuses checked below come only from the reconnect.
        app.events.clear();

        // Every registered network callback gets onLost for the old network.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(lost);
        }
        // A second CONNECT with a connected status shows the reconnect opened a new socket.
        assertTrue(server.lines.toString(), until(() -> count("CONNECT ") == 2 && statuses().contains("connected"), 10000));
        assertTrue(server.awaitLine("DISCONNECT", 1000));
        // The new socket is the one kept: its heartbeat announces presence, and no other opens.
        for (int i = 0; i < 30 && count("EVENT presence:announce_global") < 3; i++) {
            AppHarness.idleFor(5_000);
            Thread.sleep(100);
        }
        assertTrue(count("EVENT presence:announce_global") >= 3);
        // Exactly two connects and one disconnect after the heartbeats show that no further socket
        // was opened or dropped.
        assertEquals(2, count("CONNECT "));
        assertEquals(1, count("DISCONNECT"));
        assertEquals("connected", lastStatus());
    }
}
