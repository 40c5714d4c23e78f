package com.syrinex.driver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Native WebSocket Manager
 * Maintains a Socket.IO connection over a native OkHttp WebSocket
 */
public class NativeWebSocketManager extends WebSocketListener {
    private static final String TAG = "NativeWebSocketManager";
    private static final String PREFS_NAME = "WhiteHeartPrefs";
    private static final String KEY_AUTH_TOKEN = "authToken";
    private static final String KEY_REFRESH_TOKEN = "refreshToken";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_API_URL = "apiUrl";

    /**
     * Presence heartbeat period; each tick is jittered by ±3 s in setupHeartbeat().
     */
    private static final long HEARTBEAT_INTERVAL = 25000;
    private static final long RECONNECT_DELAY_BASE = 1500;
    private static final long RECONNECT_DELAY_MAX = 20000;

    // Max number of fast reconnect attempts within a single burst (when auth fails)
    private static final int MAX_AUTH_RETRY = 3;

    /**
     * Silence limit for an authenticated socket, also used as the re-check period of the watcher.
     */
    private static final long CONNECTION_TIMEOUT = 70000;

    // Health tracking keys
    private static final String KEY_HEALTH_CONNECTED_SINCE = "health_connected_since";
    private static final String KEY_HEALTH_TOTAL_UPTIME_MS = "health_total_uptime_ms";
    private static final String KEY_HEALTH_RECONNECT_COUNT = "health_reconnect_count";
    private static final String KEY_HEALTH_DISCONNECT_COUNT = "health_disconnect_count";
    private static final String KEY_HEALTH_LAST_CONNECTED = "health_last_connected";
    
    private Context context;
    private OkHttpClient client;
    private WebSocket webSocket;
    private Gson gson;

    private Handler heartbeatHandler;
    private Handler reconnectHandler;
    private Handler timeoutHandler;
    private Runnable heartbeatRunnable;
    private Runnable reconnectRunnable;
    private Runnable timeoutRunnable;

    private boolean isConnected = false;
    private boolean shouldReconnect = true;
    private boolean socketIOConnected = false; // Engine.IO open ('0')
    private boolean authenticated = false;     // Socket.IO namespace CONNECT ('40')

    private String authToken;
    private String refreshToken;
    private String userId;
    private String apiUrl;

    private long lastMessageReceivedTime = 0;
    private int reconnectAttempts = 0;
    private int authFailureCount = 0;   // auth burst counter

    private final Random random = new Random();

    // Health tracking
    private long connectedSinceTimestamp = 0;

    private Handler handshakeTimeoutHandler;
    private Runnable handshakeTimeoutRunnable;

    private static final long HANDSHAKE_TIMEOUT = 20000; // 20s to receive Socket.IO '40'
    
    public interface ConnectionStatusListener {
        void onConnecting();
        void onConnected();
        void onDisconnected(String reason);
    }

    // WakeLock refresher callback (bridges manager and service without coupling them)
    public interface WakeLockRefresher {
        void refreshWakeLock();
    }
    private WakeLockRefresher wakeLockRefresher;

    
    private ConnectionStatusListener statusListener;
    
    public NativeWebSocketManager(Context context) {
        this.context = context;
        this.gson = new Gson();
        this.heartbeatHandler = new Handler(Looper.getMainLooper());
        this.reconnectHandler = new Handler(Looper.getMainLooper());
        this.timeoutHandler = new Handler(Looper.getMainLooper());

        this.handshakeTimeoutHandler = new Handler(Looper.getMainLooper());
        
        this.client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();
        
        loadCredentials();
        setupHeartbeat();
        setupReconnect();
        setupConnectionTimeout();

        setupHandshakeTimeout();
    }

    // ===================== AUTO TOKEN REFRESH =====================
    // One fresh-socket per connect attempt. Uses the {apiUrl}/auth/refresh
    // endpoint and the credential keys defined at the top.
    private final java.util.concurrent.ExecutorService netExecutor =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    private final java.util.concurrent.atomic.AtomicBoolean connectInFlight =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    /** True when there's no valid access token OR it expires within 60s. */
    private boolean accessTokenNeedsRefresh() {
        if (authToken == null) return true;
        try {
            // "Bearer " is 7 characters; it is stripped so that split() sees the bare JWT.
            String jwt = authToken.startsWith("Bearer ") ? authToken.substring(7) : authToken;
            String[] parts = jwt.split("\\.");
            if (parts.length < 2) return true;
            // The JWT payload is the second segment, base64url encoded without padding.
            byte[] payload = android.util.Base64.decode(parts[1], android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
            JsonObject json = JsonParser.parseString(new String(payload, "UTF-8")).getAsJsonObject();
            // A token with no "exp" claim is treated as never expiring; a token that cannot be
            // decoded is treated as needing refresh (catch below).
            if (!json.has("exp")) return false;
            long exp = json.get("exp").getAsLong();
            long now = System.currentTimeMillis() / 1000L;
            // "exp" is in epoch seconds. Example: exp = now + 59 gives 59 < 60, so a refresh is
            // needed; exp = now + 60 does not need one.
            return (exp - now) < 60L;
        } catch (Exception e) {
            return true;
        }
    }
    
    public void loadCredentials() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        authToken = prefs.getString(KEY_AUTH_TOKEN, null);
        refreshToken = prefs.getString(KEY_REFRESH_TOKEN, null);
        userId = prefs.getString(KEY_USER_ID, null);
        // Used as the API base when nothing is stored.
        apiUrl = prefs.getString(KEY_API_URL, "https://driver-api.example");

        Log.d(TAG, "Loaded credentials - hasToken: " + (authToken != null) + ", hasRefreshToken: " + (refreshToken != null) + ", userId: " + userId + ", apiUrl: " + apiUrl);
    }
    
    public void saveCredentials(String token, String userId, String apiUrl) {
        saveCredentials(token, null, userId, apiUrl);
    }

    public void saveCredentials(String token, String refreshToken, String userId, String apiUrl) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(KEY_AUTH_TOKEN, token);
        // A null refresh token keeps the previously stored one instead of removing it.
        if (refreshToken != null) {
            editor.putString(KEY_REFRESH_TOKEN, refreshToken);
        }
        editor.putString(KEY_USER_ID, userId);
        editor.putString(KEY_API_URL, apiUrl);
        editor.apply();

        this.authToken = token;
        if (refreshToken != null) {
            this.refreshToken = refreshToken;
        }
        this.userId = userId;
        this.apiUrl = apiUrl;

        Log.d(TAG, "Saved credentials - userId: " + userId + ", hasRefreshToken: " + (refreshToken != null));
    }
    
    /**
     * Clear stored credentials
     */
    public void clearCredentials() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(KEY_AUTH_TOKEN);
        editor.remove(KEY_REFRESH_TOKEN);
        editor.remove(KEY_USER_ID);
        editor.remove(KEY_API_URL);
        editor.apply();

        authToken = null;
        refreshToken = null;
        userId = null;
        apiUrl = null;

        Log.d(TAG, "Cleared credentials");
    }
    
    /**
     * Connect to Socket.IO server
     */
    public void connect() {
        // connect() does nothing only when all three hold; a half-open socket falls through to
        // cleanup.
        if (isConnected && authenticated && webSocket != null) {
            Log.d(TAG, "\u2705 Already connected and authenticated, ignoring connect request");
            return;
        }

        // Clean up a stale WebSocket before reconnecting so the old OkHttp
        // connection is not orphaned.
        if (webSocket != null && (!isConnected || !authenticated)) {
            Log.d(TAG, "\u26a0\ufe0f Cleaning up stale WebSocket connection...");
            // disconnect() also cancels pending reconnects and all watchers, but leaves
            // shouldReconnect unchanged.
            disconnect();
        }
        if (authToken == null || userId == null) {
            Log.w(TAG, "\u274c No auth token or userId, cannot connect");
            return;
        }

        // Reset auth counters for a new connection attempt
        authFailureCount = 0;
        shouldReconnect = true;

        // One fresh-socket per attempt: prevent concurrent connect storms.
        if (!connectInFlight.compareAndSet(false, true)) {
            Log.d(TAG, "\u23f3 Connect already in progress, ignoring duplicate request");
            return;
        }

        if (statusListener != null) statusListener.onConnecting();

        // Do the refresh-token POST + WebSocket creation OFF the caller thread
        // (this.connect() is reachable on the main thread) — never block UI/network.
        netExecutor.execute(new Runnable() {
            @Override public void run() {
        try {
            // stop() may have run between submitting this task and its execution.
            if (!shouldReconnect) return;

            // Auto-refresh a stale/expiring access token using its refresh token
            if (refreshToken != null && accessTokenNeedsRefresh()) {
                Log.d(TAG, "\ud83d\udd04 Access token expired/expiring - refreshing before connection...");
                if (!refreshAccessToken()) {
                    Log.w(TAG, "\u26a0\ufe0f Token refresh failed - will try connecting with current token");
                }
            }
            if (authToken == null || apiUrl == null) {
                Log.w(TAG, "\u274c No auth token/apiUrl after refresh, cannot connect");
                return;
            }

            // Normalize the Bearer prefix
            String bearerToken = authToken.startsWith("Bearer ") ? authToken : "Bearer " + authToken;
            
            // Build WebSocket URL
            String wsUrl = apiUrl.replace("https://", "wss://").replace("http://", "ws://");
            // The token is placed into the JSON text unescaped, then URL-encoded as a whole into
            // the auth query parameter.
            String authParam = "{\"token\":\"" + bearerToken + "\"}";
            // EIO=4 selects Engine.IO protocol v4, and transport=websocket skips HTTP
            // long-polling.
            String fullUrl = wsUrl + "/socket.io/?EIO=4&transport=websocket&auth=" + 
                            URLEncoder.encode(authParam, "UTF-8");
            
            Log.d(TAG, "\ud83d\ude80 Attempting WebSocket connection...");
            Log.d(TAG, "   URL: " + fullUrl.substring(0, Math.min(fullUrl.length(), 100)) + "...");
            Log.d(TAG, "   User ID: " + userId);

            Request request = new Request.Builder()
                .url(fullUrl)
                .build();
            
            // Under the lock the callbacks check it with, so a fast failure waits for this.
            synchronized (NativeWebSocketManager.this) {
                webSocket = client.newWebSocket(request, NativeWebSocketManager.this);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error connecting to WebSocket", e);
            // URL building or refresh errors go through the normal exponential backoff, not the
            // auth burst.
            scheduleReconnect();
        } finally {
            connectInFlight.set(false);
        }
            }
        });
    }

    /**
     * POST {apiUrl}/auth/refresh with the stored refresh token; on success persist
     * the new access token (same key the manager already reads) and update the
     * in-memory authToken. Returns true on success.
     */
    private boolean refreshAccessToken() {
        if (refreshToken == null || apiUrl == null) {
            Log.w(TAG, "Cannot refresh token - missing refresh token or API URL");
            return false;
        }
        try {
            Log.d(TAG, "\ud83d\udd04 Refreshing access token...");

            JsonObject body = new JsonObject();
            // Request body is {"refresh": <token>}; a successful response must carry a primitive
            // "access" field.
            body.addProperty("refresh", refreshToken);

            MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(body.toString(), JSON_TYPE);

            Request request = new Request.Builder()
                .url(apiUrl + "/auth/refresh")
                .post(requestBody)
                .header("Content-Type", "application/json")
                .build();

            // Blocking call; this method is only reached from netExecutor tasks.
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "\u274c Token refresh failed with status: " + response.code());
                    return false;
                }
                String respBody = response.body().string();
                JsonObject json = gson.fromJson(respBody, JsonObject.class);
                if (json.has("access") && json.get("access").isJsonPrimitive()) {
                    String newAccess = json.get("access").getAsString();
                    // Persist back to local storage on the SAME key the manager reads
                    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    // Only the access token is replaced; the stored refresh token is kept.
                    prefs.edit().putString(KEY_AUTH_TOKEN, newAccess).apply();
                    this.authToken = newAccess;
                    Log.d(TAG, "\u2705 Access token refreshed successfully");
                    return true;
                } else {
                    Log.e(TAG, "\u274c Invalid refresh response - missing access token");
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "\u274c Token refresh error", e);
            return false;
        }
    }

    /**
     * Refresh the token off the main thread, then reconnect on the main thread.
     * resetAuthBurst=true clears the auth-failure burst (used by the slow retry);
     * false preserves it (used by schedule-with-refresh).
     */
    private void refreshTokenThenConnect(final boolean resetAuthBurst) {
        netExecutor.execute(new Runnable() {
            @Override public void run() {
                // Skips the refresh if stop() ran or a connection came up while this task waited.
                if (!shouldReconnect || isConnected) return;
                if (refreshAccessToken()) {
                    Log.d(TAG, "\u2705 Token refreshed - connecting...");
                    if (resetAuthBurst) authFailureCount = 0;
                    // connect() is posted back to the main looper rather than run on the executor
                    // thread. It starts a new burst, so the count is put back afterwards: this
                    // attempt belongs to the running one.
                    reconnectHandler.post(new Runnable() {
                        @Override public void run() {
                            int burst = authFailureCount;
                            connect();
                            authFailureCount = burst;
                        }
                    });
                } else {
                    Log.e(TAG, "\u274c Token refresh failed - scheduling another attempt");
                    reconnectHandler.post(new Runnable() {
                        @Override public void run() { scheduleReconnectWithTokenRefresh(); }
                    });
                }
            }
        });
    }
    
    /**
     * Disconnect from WebSocket, keeping credentials
     */
    public void disconnect() {
        stopHeartbeat();
        stopConnectionTimeout();
        stopHandshakeTimeout();
        cancelReconnect();
        
        socketIOConnected = false;
        authenticated = false;
        
        if (webSocket != null) {
            try {
                webSocket.close(1000, "Client disconnect");
            } catch (Exception e) {
                Log.e(TAG, "Error closing WebSocket", e);
            }
            webSocket = null;
        }
        
        isConnected = false;
        
        // Credentials are NOT cleared here; only logout clears them
        Log.d(TAG, "\u2705 Disconnected (credentials preserved)");
    }
    
    /**
     * Drop the current socket even if it looks connected (the network under it may be gone) and
     * connect again with the loaded credentials.
     */
    public void forceReconnect() {
        disconnect();
        connect();
    }

    /**
     * Stop and disable automatic reconnection (credentials preserved)
     */
    public void stop() {
        // Cleared first, so the close callbacks that follow do not schedule a reconnect.
        shouldReconnect = false;
        stopHeartbeat();
        cancelReconnect();

        socketIOConnected = false;
        authenticated = false;

        if (webSocket != null) {
            try {
                webSocket.close(1000, "Client stop");
            } catch (Exception e) {
                Log.e(TAG, "Error closing WebSocket", e);
            }
            webSocket = null;
        }

        isConnected = false;

        Log.d(TAG, "\u2705 Stopped (credentials preserved for reconnection)");
    }
    
    /**
     * Logout - Clear credentials and stop
     */
    public void logoutAndClearCredentials() {
        // stop() runs before the credentials are cleared, so no reconnect is attempted with them.
        stop();
        clearCredentials();
        Log.d(TAG, "\u2705 Logged out - credentials cleared");
    }
    
    /**
     * Reset reconnection state - used after a successful connection
     */
    private void resetReconnectState() {
        reconnectAttempts = 0;
        authFailureCount = 0;
    }
    
    /**
     * Start connection timeout watcher
     */
    private void startConnectionTimeout() {
        stopConnectionTimeout();
        // The silence clock starts at authentication, not at the socket open.
        lastMessageReceivedTime = System.currentTimeMillis();
        timeoutHandler.postDelayed(timeoutRunnable, CONNECTION_TIMEOUT);
        Log.d(TAG, "\u23f1\ufe0f Connection timeout watcher started");
    }
    
    /**
     * Stop connection timeout watcher
     */
    private void stopConnectionTimeout() {
        timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Start handshake timeout watcher - call when Engine.IO '0' received
     */
    private void startHandshakeTimeout() {
        stopHandshakeTimeout();
        handshakeTimeoutHandler.postDelayed(handshakeTimeoutRunnable, HANDSHAKE_TIMEOUT);
        Log.d(TAG, "\u23f1\ufe0f Handshake timeout watcher started (" + HANDSHAKE_TIMEOUT + "ms)");
    }

    /**
     * Stop handshake timeout watcher - call when Socket.IO '40' received
     */
    private void stopHandshakeTimeout() {
        handshakeTimeoutHandler.removeCallbacks(handshakeTimeoutRunnable);
    }
    
    /**
     * Start heartbeat
     */
    private void startHeartbeat() {
        stopHeartbeat();
        heartbeatHandler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL);
        Log.d(TAG, "Started heartbeat");
    }
    
    /**
     * Stop heartbeat
     */
    private void stopHeartbeat() {
        heartbeatHandler.removeCallbacks(heartbeatRunnable);
    }
    
    /**
     * Schedule reconnection with exponential backoff
     */
    private void scheduleReconnect() {
        if (!shouldReconnect) return;
        
        cancelReconnect();
        
        // Calculate delay with exponential backoff
        long delay = RECONNECT_DELAY_BASE * (long)Math.pow(2, Math.min(reconnectAttempts, 4));
        delay = Math.min(delay, RECONNECT_DELAY_MAX);
        
        // Add jitter (±25%)
        double jitter = (random.nextDouble() - 0.5) * 0.5;
        delay = delay + (long)(delay * jitter);
        // Lower bound of 500 ms; with a 1500 ms base the smallest jittered value is 1125 ms.
        delay = Math.max(500, delay);
        
        // Incremented after the delay is computed, so the first retry uses 2^0; only
        // resetReconnectState() on '40' brings it back to zero.
        reconnectAttempts++;
        
        reconnectHandler.postDelayed(reconnectRunnable, delay);
        Log.d(TAG, "\ud83d\udcc5 Scheduled reconnect in " + delay + "ms (attempt #" + reconnectAttempts + ")");
    }
    
    /**
     * Schedule reconnection with auth token refresh
     */
    private void scheduleReconnectWithTokenRefresh() {
        // Fast burst: a few retries in quick succession (1.5s, 3s, 4.5s)
        if (shouldReconnect && authFailureCount < MAX_AUTH_RETRY) {
            cancelReconnect();
            authFailureCount++;
            // Linear steps, not exponential: auth retries 1, 2, 3 wait 1500, 3000 and 4500 ms.
            long delay = RECONNECT_DELAY_BASE * authFailureCount;
            Log.d(TAG, "\ud83d\udd11 Scheduling reconnect with token refresh in " + delay + "ms (auth retry #" + authFailureCount + ")");
            // This anonymous runnable is not reconnectRunnable, so cancelReconnect() does not
            // remove it; its own guards skip the attempt once stopped or connected.
            reconnectHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    if (!shouldReconnect || isConnected) return;
                    Log.d(TAG, "\ud83d\udd04 Attempting reconnection with fresh token...");
                    refreshTokenThenConnect(false); // preserve the just-incremented auth burst
                }
            }, delay);
            return;
        }
        // Below the limit this only happens when shouldReconnect is false, so nothing is
        // scheduled.
        if (authFailureCount < MAX_AUTH_RETRY) return;

        // Fast auth retries exhausted: keep retrying slowly (every 5 min).
        // The guards at the top of the runnable skip the attempt once stopped or connected.
        Log.w(TAG, "\u26a0\ufe0f Max fast auth retries reached (" + MAX_AUTH_RETRY + ") - switching to slow 5-minute retry");
        if (statusListener != null) {
            statusListener.onDisconnected("Authentication issues - retrying slowly");
        }
        // 300_000 ms is the 5-minute slow retry.
        reconnectHandler.postDelayed(new Runnable() {
            @Override public void run() {
                if (!shouldReconnect || isConnected) return;
                Log.d(TAG, "\ud83d\udd04 Slow auth retry - attempting reconnection with token refresh...");
                refreshTokenThenConnect(true); // reset burst on a successful refresh
            }
        }, 300_000);
    }
    
    /**
     * Cancel scheduled reconnection
     */
    private void cancelReconnect() {
        reconnectHandler.removeCallbacks(reconnectRunnable);
    }
    
    // ===============================
    // Socket.IO Protocol Messages
    // ===============================
    
    /**
     * Send presence update - CRITICAL for keeping user online
     *
     * Also refreshes the wake lock on every heartbeat tick through the WakeLockRefresher.
     */
    private void sendPresenceUpdate() {
        try {
            JsonObject data = new JsonObject();
            data.addProperty("status", "online");

            sendSocketMessage("presence:announce_global", data);

            if (wakeLockRefresher != null) {
                wakeLockRefresher.refreshWakeLock();
            }

        } catch (Exception e) {
            Log.e(TAG, "\u274c Error sending presence update", e);
        }
    }
    
    /**
     * Send Socket.IO message
     */
    private void sendSocketMessage(String event, JsonObject data) {
        // Events are dropped until '40' has set isConnected, including the presence announcement.
        if (webSocket == null || !isConnected) return;
        
        try {
            // Socket.IO message format: 42["event", {data}]
            webSocket.send("42" + gson.toJson(new Object[]{event, data}));

            // Presence traffic is not logged because it repeats on every heartbeat.
            if (!"presence:announce_global".equals(event) && !"presence:ping".equals(event)) {
                Log.d(TAG, "\ud83d\udce4 Sent Socket.IO event: " + event);
            }
        } catch (Exception e) {
            Log.e(TAG, "\u274c Error sending socket message: " + event, e);
        }
    }
    
    // ===============================
    // WebSocket Callbacks
    // ===============================
    
    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        Log.d(TAG, "\u2705 WebSocket opened successfully - waiting for Socket.IO handshake...");
        // Note: We don't set isConnected=true here - wait for the Socket.IO '40' message
    }
    
    @Override
    public void onMessage(WebSocket webSocket, String text) {
        // Set before parsing, so every frame type counts as liveness for the timeout watcher.
        lastMessageReceivedTime = System.currentTimeMillis();
        Log.d(TAG, "\ud83d\udce8 Received message: " + text);
        
        // Engine.IO protocol messages
        if (text.startsWith("0")) {
            // Connected to Engine.IO (handshake part 1)
            Log.d(TAG, "\u2705 Engine.IO handshake complete - sending Socket.IO CONNECT (40)...");
            socketIOConnected = true;

            // Must respond with '40' (Socket.IO CONNECT) to initiate namespace connection
            webSocket.send("40");
            Log.d(TAG, "\ud83d\udce4 Sent '40' packet to initiate namespace connection");

            // Start handshake timeout - if no '40' response arrives, handshake is stuck
            startHandshakeTimeout();
        } else if (text.startsWith("40")) {
            // Socket.IO namespace connected (handshake part 2) - FULLY AUTHENTICATED
            Log.d(TAG, "\u2705 Socket.IO namespace connect - FULLY AUTHENTICATED");
            authenticated = true;
            // isConnected is set only here, so every "connected" check in this class means the
            // namespace handshake finished.
            isConnected = true;
            // Drops any backoff reconnect that was still pending from an earlier failure.
            cancelReconnect();
            stopHandshakeTimeout();
            startConnectionTimeout(); // Start timeout watcher for ongoing connection
            resetReconnectState(); // Reset exponential backoff on successful connection

            // Track health stats
            trackConnected();

            // Notify listener
            if (statusListener != null) statusListener.onConnected();

            // Send INITIAL presence announcement immediately after auth (CRITICAL!)
            JsonObject data = new JsonObject();
            data.addProperty("status", "online");
            sendSocketMessage("presence:announce_global", data);
            Log.d(TAG, "\u2705 Sent INITIAL presence:announce_global - User should be online now!");

            // Start heartbeat for subsequent updates
            startHeartbeat();
        } else if (text.startsWith("2")) {
            // Engine.IO PING -> PONG
            webSocket.send("3");
            Log.d(TAG, "\ud83c\udfd3 Pong sent");
        } else if (text.startsWith("44")) {
            // Socket.IO error (e.g. namespace rejection due to bad auth)
            Log.e(TAG, "\u274c Socket.IO error: " + text);
            // Detect auth failures -> schedule token refresh before next connect
            String low = text.toLowerCase();
            // Plain substring match on the whole packet: any CONNECT_ERROR text containing one of
            // these words counts as an auth failure, and all others are only logged.
            if (low.contains("unauthorized") || low.contains("invalid") || low.contains("token") || low.contains("auth") || low.contains("expired")) {
                Log.w(TAG, "\ud83d\udd11 Auth error detected - will refresh token on next reconnect");
                // The close reaches onClosed, which schedules the token-refresh retry: the socket
                // never authenticated.
                if (this.webSocket != null) {
                    this.webSocket.close(1000, "Auth error - refreshing token");
                }
            }
        } else if (text.startsWith("42")) {
            // Socket.IO event (42["event", data])
            Log.d(TAG, "\ud83d\udce5 Socket.IO event received: " + text.substring(0, Math.min(text.length(), 200)));
            try {
                // Anything between "42" and "[" (an ack id or a namespace) makes the parse fail,
                // and the event is dropped by the catch.
                String jsonStr = text.substring(2); // Remove "42" prefix
                JsonArray arr = JsonParser.parseString(jsonStr).getAsJsonArray();
                // Only events whose second element is an object are dispatched; other shapes are
                // ignored.
                if (arr.size() >= 2 && arr.get(1).isJsonObject()) {
                    String event = arr.get(0).getAsString();
                    JsonObject data = arr.get(1).getAsJsonObject();

                    if ("voice:transmission".equals(event)) {
                        // Forward to VoicePlaybackService for playback
                        handleVoiceTransmission(data);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "\u274c Error parsing Socket.IO event", e);
            }
        }
    }

    /**
     * Handle incoming voice transmission - forward to VoicePlaybackService for playback
     */
    private void handleVoiceTransmission(JsonObject data) {
        try {
            // These fields are required: a missing one throws, and the transmission is dropped by
            // the outer catch.
            String conversationId = data.get("conversationId").getAsString();
            JsonObject tx = data.get("transmission").getAsJsonObject();
            JsonObject sender = tx.get("sender").getAsJsonObject();
            String audioUrl = tx.get("audioUrl").getAsString();
            String transmissionId = tx.get("id").getAsString();
            String senderId = sender.get("id").getAsString();
            String senderName = (sender.has("name") && !sender.get("name").isJsonNull())
                ? sender.get("name").getAsString() : "Driver";
            // Server-provided timestamps
            long createdAtMs = (tx.has("createdAtMs") && !tx.get("createdAtMs").isJsonNull())
                ? tx.get("createdAtMs").getAsLong() : 0;
            long serverNowMs = (data.has("serverNow") && !data.get("serverNow").isJsonNull())
                ? data.get("serverNow").getAsLong() : 0;

            Log.d(TAG, "\ud83c\udf99\ufe0f Voice transmission received from " + senderName + " in " + conversationId);

            // Don't play our own transmissions
            if (userId != null && userId.equals(senderId)) {
                Log.d(TAG, "\u23ed\ufe0f Skipping own voice transmission");
                return;
            }

            // Forward to VoicePlaybackService for playback
            Intent intent = new Intent(context, VoicePlaybackService.class);
            intent.setAction("PLAY_VOICE");
            intent.putExtra("conversationId", conversationId);
            intent.putExtra("audioUrl", audioUrl);
            intent.putExtra("senderName", senderName);
            intent.putExtra("senderId", senderId);
            intent.putExtra("transmissionId", transmissionId);
            intent.putExtra("createdAtMs", createdAtMs);
            intent.putExtra("serverNowMs", serverNowMs);

            try {
                // From Android O, starting a service from the background needs
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            } catch (Exception e) {
                Log.w(TAG, "startForegroundService refused, falling back to startService: " + e.getMessage());
                context.startService(intent);
            }

            Log.d(TAG, "\ud83c\udfb5 Forwarded voice transmission to VoicePlaybackService");

        } catch (Exception e) {
            Log.e(TAG, "\u274c Error handling voice transmission", e);
        }
    }
    
    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        Log.d(TAG, "WebSocket closing: " + code + " - " + reason);
    }
    
    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        Log.d(TAG, "WebSocket closed: " + code + " - " + reason);
        // A socket that disconnect() discarded (forceReconnect, stale cleanup) no longer speaks for
        // the connection, even before its replacement is assigned. One closed by stop() still
        // reports, with no reconnect.
        synchronized (this) {
            if (webSocket != this.webSocket && shouldReconnect) return;
        }

        stopConnectionTimeout();
        stopHandshakeTimeout();
        // Captured before the reset below, because it decides which retry path runs.
        boolean wasAuthenticated = authenticated;  // save before reset

        isConnected = false;
        socketIOConnected = false;
        authenticated = false;
        this.webSocket = null;
        stopHeartbeat();
        
        // Track health stats
        trackDisconnected();
        
        // Notify listener
        if (statusListener != null) statusListener.onDisconnected(reason != null ? reason : "Connection closed");
        
        if (shouldReconnect) {
            // Closed before authentication completed (likely auth issue)
            if (!wasAuthenticated && !reason.contains("Client stop")) {
                Log.w(TAG, "\ud83d\udd11 Connection closed without authentication - likely token issue");
                scheduleReconnectWithTokenRefresh();
            } else {
                scheduleReconnect();
            }
        }
    }
    
    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        Log.e(TAG, "WebSocket failure: " + (t != null ? t.getMessage() : "Connection failed"), t);
        // A socket that disconnect() discarded (forceReconnect, stale cleanup) no longer speaks for
        // the connection, even before its replacement is assigned. One closed by stop() still
        // reports, with no reconnect.
        synchronized (this) {
            if (webSocket != this.webSocket && shouldReconnect) return;
        }

        stopConnectionTimeout();
        stopHandshakeTimeout();
        isConnected = false;
        socketIOConnected = false;
        authenticated = false;
        this.webSocket = null;
        stopHeartbeat();

        // Track health stats
        trackDisconnected();

        // Notify listener
        if (statusListener != null) statusListener.onDisconnected(t != null ? t.getMessage() : "Connection failed");
        
        if (shouldReconnect) {
            // Check if failure is auth-related (401/403 or auth keywords)
            boolean isAuthFailure = false;
            if (response != null) {
                int code = response.code();
                // 401 or 403 on the upgrade response marks an auth failure.
                isAuthFailure = (code == 401 || code == 403);
            }
            // Keyword check only runs when the status code did not already decide the case.
            if (!isAuthFailure && t != null && t.getMessage() != null) {
                String lowerMsg = t.getMessage().toLowerCase();
                isAuthFailure = lowerMsg.contains("unauthorized") || lowerMsg.contains("forbidden")
                        || lowerMsg.contains("auth") || lowerMsg.contains("token");
            }

            if (isAuthFailure) {
                Log.w(TAG, "\ud83d\udd11 Auth failure detected in WebSocket error - refreshing token");
                scheduleReconnectWithTokenRefresh();
            } else {
                scheduleReconnect();
            }
        }
    }
    
    // ===============================
    // Health Tracking
    // ===============================
    
    private void trackConnected() {
        connectedSinceTimestamp = System.currentTimeMillis();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // This counts every authenticated connect, the first one included.
        int reconnectCount = prefs.getInt(KEY_HEALTH_RECONNECT_COUNT, 0) + 1;
        prefs.edit()
            .putInt(KEY_HEALTH_RECONNECT_COUNT, reconnectCount)
            .putLong(KEY_HEALTH_LAST_CONNECTED, connectedSinceTimestamp)
            .putLong(KEY_HEALTH_CONNECTED_SINCE, connectedSinceTimestamp)
            .apply();
        Log.d(TAG, "\ud83d\udcca Health: Connected (#" + reconnectCount + ")");
    }
    
    private void trackDisconnected() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int disconnectCount = prefs.getInt(KEY_HEALTH_DISCONNECT_COUNT, 0) + 1;
        long totalUptime = prefs.getLong(KEY_HEALTH_TOTAL_UPTIME_MS, 0);
        
        // A timestamp of 0 means no open session, so uptime is added at most once per connect.
        if (connectedSinceTimestamp > 0) {
            long sessionUptime = System.currentTimeMillis() - connectedSinceTimestamp;
            totalUptime += sessionUptime;
            connectedSinceTimestamp = 0;
        }
        
        prefs.edit()
            .putInt(KEY_HEALTH_DISCONNECT_COUNT, disconnectCount)
            .putLong(KEY_HEALTH_TOTAL_UPTIME_MS, totalUptime)
            .putLong(KEY_HEALTH_CONNECTED_SINCE, 0)
            .apply();
        
        Log.d(TAG, "\ud83d\udcca Health: Disconnected (#" + disconnectCount + ", total uptime: " + (totalUptime / 1000) + "s)");
    }
    
    /**
     * Check if currently connected
     */
    public boolean isConnected() {
        return isConnected;
    }
    
    /**
     * Set connection status listener
     */
    public void setConnectionStatusListener(ConnectionStatusListener listener) {
        this.statusListener = listener;
    }

    public void setWakeLockRefresher(WakeLockRefresher refresher) {
        this.wakeLockRefresher = refresher;
    }
    
    /**
     * Cleanup resources
     */
    public void cleanup() {
        stop();
        if (client != null) {
            // After this the OkHttp client cannot start new calls, so cleanup() is final for this
            // instance.
            client.dispatcher().executorService().shutdown();
            client.connectionPool().evictAll();
        }
    }


        private void setupHeartbeat() {
        heartbeatRunnable = new Runnable() {
            @Override
            public void run() {
                // Stops the chain: once disconnected, the runnable returns without re-posting
                // itself.
                if (!isConnected || webSocket == null) return;

                sendPresenceUpdate();

                // Schedule next with slight jitter
                long delay = HEARTBEAT_INTERVAL + (random.nextInt(6001) - 3000);
                delay = Math.max(10000, delay);

                heartbeatHandler.postDelayed(this, delay);
            }
        };
    }

    private void setupReconnect() {
        reconnectRunnable = new Runnable() {
            @Override
            public void run() {
                // Skips the attempt if stop() ran or a connection came up after the reconnect was
                // posted.
                if (!shouldReconnect || isConnected) return;

                Log.d(TAG, "\ud83d\udd04 Attempting reconnection...");

                // Clean up stale WebSocket before reconnecting
                if (webSocket != null) {
                    Log.d(TAG, "\u26a0\ufe0f Cleaning up stale WebSocket before reconnect");
                    disconnect();
                }

                connect();
            }
        };
    }

    private void setupConnectionTimeout() {
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Any frame, including server pings, moves lastMessageReceivedTime, so this is a
                // silence check, not a ping check.
                if (!isConnected) return;

                long timeSinceLastMessage = System.currentTimeMillis() - lastMessageReceivedTime;

                // The check runs every 70 s, not 70 s after the last frame. Example: a frame at
                // t=1 s gives 69 s elapsed at the t=70 s check, which re-arms for t=140 s. Silence
                // can therefore last up to about 140 s before the socket is closed.
                if (timeSinceLastMessage > CONNECTION_TIMEOUT) {
                    Log.w(TAG, "\u23f1\ufe0f Connection timeout - no messages received for " + timeSinceLastMessage + "ms");
                    if (webSocket != null) {
                        // Closing here leads to onClosed, which does the reconnect scheduling;
                        // this runnable does not reschedule itself.
                        webSocket.close(1000, "Connection timeout");
                    }
                } else {
                    // Check again later
                    timeoutHandler.postDelayed(this, CONNECTION_TIMEOUT);
                }
            }
        };
    }

    private void setupHandshakeTimeout() {
        handshakeTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // isConnected only becomes true on '40', so this fires only when the namespace
                // handshake never finished.
                if (!isConnected && webSocket != null) {
                    Log.e(TAG, "\u23f1\ufe0f Handshake timeout - no '40' received after " + HANDSHAKE_TIMEOUT + "ms");
                    Log.e(TAG, "Server may not have responded to namespace connect request - could be auth issue");
                    webSocket.close(1000, "Handshake timeout");
                    // Likely auth issue -> retry with fresh token
                    scheduleReconnectWithTokenRefresh();
                }
            }
        };
    }

}
