package com.syrinex.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * ConnectionService is the CORE socket connection manager for the driver app.
 *
 * Key responsibilities:
 * - Maintaining a persistent native Socket.IO connection
 * - Handling network changes (WiFi <-> Cellular)
 * - Broadcasting connection status to the UI
 * - Showing a foreground notification while running as a foreground service
 * - Auto-restarting when Android kills it (START_STICKY)
 * - Starting on boot (via ConnectionStartWorker)
 *
 * The notification uses low priority and is ongoing, showing the current
 * connection state in the status bar.
 */
public class ConnectionService extends Service {

    // Native WebSocket manager that keeps the socket connection outside the JS runtime
    private NativeWebSocketManager socketManager;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    // Handler for delayed reconnects after network changes
    private Handler networkHandler;
    private Runnable pendingReconnect;

    // Partial wake lock keeps the CPU running while the screen is off
    private PowerManager.WakeLock wakeLock;

    private NotificationManager notificationManager;

    // Service state
    private boolean isLoggedIn = false;

    // Set when the active network was lost while connected; forces a reconnect on the next network
    private volatile boolean reconnectOnNextNetwork = false;

    // The default network when the socket last connected, i.e. the one it runs on
    private volatile Network socketNetwork;

    private static final int NOTIFICATION_ID = 1001;

    private static final String CHANNEL_ID = "whiteheart_connection";

    // Action constants
    public static final String ACTION_START = "START_SERVICE";
    public static final String ACTION_STOP = "STOP_SERVICE";
    public static final String ACTION_LOGOUT = "LOGOUT_SERVICE";  // Explicit logout - clears all credentials
    public static final String ACTION_SYNC_STATUS = "SYNC_STATUS";  // Query and broadcast current status

    private static final String PREFS_NAME = "WhiteHeartPrefs";

    // Intent extras for receiving credentials from the app
    public static final String EXTRA_AUTH_TOKEN = "authToken";

    public static final String EXTRA_REFRESH_TOKEN = "refreshToken";

    public static final String EXTRA_USER_ID = "userId";

    public static final String EXTRA_API_URL = "apiUrl";

    // Keys for SharedPreferences credential storage
    private static final String KEY_AUTH_TOKEN = "authToken";

    private static final String KEY_USER_ID = "userId";

    // Debounces non-"connected" status broadcasts
    private Handler statusDebounceHandler;

    private Runnable pendingStatusBroadcast;

    // Last status/reason combination, used to skip unchanged broadcasts
    private String currentConnectionState = "unknown";

    private static final long STATUS_DEBOUNCE_MS = 2000L;

    @Override
    public void onCreate() {
        super.onCreate();

        createNotificationChannel();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        networkHandler = new Handler(Looper.getMainLooper());
        statusDebounceHandler = new Handler(Looper.getMainLooper());

        isLoggedIn = checkIfLoggedIn();

        // Initialize native WebSocket manager
        socketManager = new NativeWebSocketManager(getApplicationContext());

        // Set up connection status listener to update notification
        socketManager.setConnectionStatusListener(new NativeWebSocketManager.ConnectionStatusListener() {
            @Override
            public void onConnected() {
                Log.d("ConnectionService", "\u2705 Native socket connected and authenticated");
                socketNetwork = connectivityManager.getActiveNetwork();
                updateNotification("Bright Lane - Online", "Connected and ready");
                // Broadcast connection status to the UI
                broadcastConnectionStatusIfChanged("connected", null);
            }

            @Override
            public void onConnecting() {
                Log.d("ConnectionService", "\ud83d\udd04 Native socket connecting...");
                updateNotification("Bright Lane - Connecting", "Establishing connection...");
                // Broadcast connecting status (no reason) - only broadcasts if state changed.
                broadcastConnectionStatusIfChanged("connecting", null);
            }

            @Override
            public void onDisconnected(String reason) {
                Log.d("ConnectionService", "\u274c Native socket disconnected: " + reason);
                // Only auth failures require a new login
                if (reason != null && reason.toLowerCase().contains("auth")) {
                    updateNotification("Bright Lane - Login Required", "Please login to connect");
                    broadcastConnectionStatusIfChanged("disconnected", "auth_required");
                } else {
                    updateNotification("Bright Lane - Reconnecting", "Connection lost, reconnecting...");
                    // Broadcast disconnection status to the UI
                    broadcastConnectionStatusIfChanged("disconnected", reason);
                }
            }
        });

        Log.d("ConnectionService", "\u2705 Background service created with native Socket.IO manager");

        // Provide WakeLock refresh callback to native WebSocket manager
        // so the 10-minute WakeLock timeout can be renewed
        socketManager.setWakeLockRefresher(new NativeWebSocketManager.WakeLockRefresher() {
            @Override
            public void refreshWakeLock() {
                if (wakeLock != null) {
                    // Released first so the lock is held once with a fresh 600000 ms (10 × 60 ×
                    // 1000) timeout. Without a refresh it lapses on its own after that.
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    wakeLock.acquire(10 * 60 * 1000L); // 10 minutes
                }
            }
        });

        // Acquire wake lock for background operation
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BrightLane::ConnectionWakeLock");
        wakeLock.acquire(10 * 60 * 1000L); // Acquire for max 10 minutes
        Log.d("ConnectionService", "\u2705 Wake lock acquired (10min timeout)");

        // Setup network monitoring for handover
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        setupNetworkCallback();

        // Check battery optimization
        checkBatteryOptimization();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the service under START_STICKY; the final else
        // branch handles that case.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();

            if (ACTION_START.equals(action)) {
                Log.d("ConnectionService", "START action received - starting foreground service");

                String token = intent.getStringExtra(EXTRA_AUTH_TOKEN);
                String refreshToken = intent.getStringExtra(EXTRA_REFRESH_TOKEN);
                String userId = intent.getStringExtra(EXTRA_USER_ID);
                String apiUrl = intent.getStringExtra(EXTRA_API_URL);

                // Start foreground immediately
                startForegroundService();

                // Only token and userId are required here. refreshToken may be null, and a null
                // apiUrl falls back to the default below.
                if (token != null && userId != null) {

                    Log.d("ConnectionService", "\ud83d\udcdd Credentials provided - saving and connecting");
                    // Set from the intent without reading SharedPreferences.
                    isLoggedIn = true;
                    socketManager.saveCredentials(
                        token,
                        refreshToken,
                        userId,
                        apiUrl != null ? apiUrl : "https://connect.example"
                    );
                    socketManager.connect();
                } else {
                    Log.d("ConnectionService", "\ud83d\udd04 No credentials in intent - checking saved credentials");
                    isLoggedIn = checkIfLoggedIn();
                    if (isLoggedIn) {
                        Log.d("ConnectionService", "\u2705 User is logged in - connecting with saved credentials");
                        socketManager.loadCredentials();
                        socketManager.connect();
                    } else {
                        Log.d("ConnectionService", "\u2139\ufe0f User not logged in - showing login notification");
                        updateNotification("Bright Lane - Login Required", "Please login to connect");
                        broadcastConnectionStatusIfChanged("disconnected", "not_logged_in");
                    }
                }
            } else if (ACTION_STOP.equals(action)) {
                Log.d("ConnectionService", "STOP action received - stopping socket and service");
                if (socketManager != null) {
                    socketManager.stop();
                }
                // Removes the notification as well as leaving foreground state, before stopSelf
                // leads to onDestroy.
                stopForeground(true);
                stopSelf();
            } else if (ACTION_LOGOUT.equals(action)) {
                Log.d("ConnectionService", "LOGOUT action received - clearing credentials and stopping");
                isLoggedIn = false;
                // Clear ALL credentials from both memory and SharedPreferences
                if (socketManager != null) {
                    socketManager.logoutAndClearCredentials();
                }
                stopForeground(true);
                stopSelf();
            } else if (ACTION_SYNC_STATUS.equals(action)) {
                Log.d("ConnectionService", "SYNC_STATUS action received - broadcasting current state");
                // Query and broadcast current connection status without restarting
                if (socketManager != null && socketManager.isConnected()) {
                    // Uses the unthrottled broadcast so the UI always gets an answer, even when
                    // the state is unchanged; currentConnectionState is not touched.
                    broadcastConnectionStatus("connected", null);
                } else if (isLoggedIn) {
                    // Logged in but not connected is reported as connecting.
                    broadcastConnectionStatus("connecting", null);
                } else {
                    broadcastConnectionStatus("disconnected", "not_logged_in");
                }
            }
        } else {
            Log.d("ConnectionService", "\u26a1 Service restarted by system - checking login state");
            // Even on system restart, start foreground immediately
            startForegroundService();

            isLoggedIn = checkIfLoggedIn();

            if (isLoggedIn) {
                Log.d("ConnectionService", "\u2705 User is logged in - reconnecting with saved credentials");
                if (socketManager != null) {
                    socketManager.loadCredentials();
                    socketManager.connect();
                }
            } else {
                Log.d("ConnectionService", "\u2139\ufe0f User not logged in - showing login notification");
                updateNotification("Bright Lane - Login Required", "Please login to connect");
                broadcastConnectionStatusIfChanged("disconnected", "not_logged_in");
            }
        }

        // START_STICKY: if Android kills the service, restart it automatically
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ConnectionService", "\ud83d\uded1 Service destroyed");

        // Cleanup native socket manager
        if (socketManager != null) {
            // The pending runnables below are cancelled after cleanup, so neither a reconnect nor
            // a status broadcast runs on a destroyed service.
            socketManager.cleanup();
        }

        // Remove pending reconnection runnable
        if (pendingReconnect != null && networkHandler != null) {
            networkHandler.removeCallbacks(pendingReconnect);
            pendingReconnect = null;
        }

        // Remove pending status broadcast runnable to prevent stale callbacks
        if (pendingStatusBroadcast != null && statusDebounceHandler != null) {
            statusDebounceHandler.removeCallbacks(pendingStatusBroadcast);
            pendingStatusBroadcast = null;
        }

        if (networkCallback != null && connectivityManager != null) {
            // Wrapped so an unregister failure, e.g. for a callback that was never registered,
            // does not skip the wake lock release below.
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                Log.e("ConnectionService", "Error unregistering network callback", e);
            }
        }

        // Release wake lock
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
            Log.d("ConnectionService", "\u2705 Wake lock released");
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    // -------------------------------------------------------------------------
    // Foreground service
    // -------------------------------------------------------------------------

    private void startForegroundService() {
        // Re-acquire wake lock if it was released
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire(10 * 60 * 1000L);
            Log.d("ConnectionService", "\u2705 Wake lock re-acquired (10min timeout)");
        }
        // PendingIntent: opens the app when the user taps the notification
        PendingIntent tapIntent = PendingIntent.getActivity(
            this,
            0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE
        );

        // This initial text stays until the socket listener or a login check calls
        // updateNotification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Bright Lane - Connected")
            .setContentText("Ready to receive messages and voice calls")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(tapIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE);

        startForeground(NOTIFICATION_ID, builder.build());
    }

    /**
     * Update the persistent notification text to show current connection state.
     */
    private void updateNotification(String title, String text) {
        // No-op if the manager was not obtained.
        if (notificationManager == null) return;
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE);

        Notification notification = builder.build();
        // Reusing NOTIFICATION_ID replaces the foreground notification in place rather than
        // posting a second one.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    // -------------------------------------------------------------------------
    // Notification channel
    // -------------------------------------------------------------------------

    private void createNotificationChannel() {
        // Channels exist only from API 26; on older versions the builder ignores CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ this importance, not setPriority, decides how the notification appears:
            // low, so the status updates re-post it without sound. Once the channel exists, only
            // the user can change its importance.
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Bright Lane Connection",
                NotificationManager.IMPORTANCE_LOW
            );

            channel.setDescription("Keeps you connected to receive messages");

            // No badge on the launcher icon
            channel.setShowBadge(false);

            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Login state helpers
    // -------------------------------------------------------------------------

    /**
     * Check if user is logged in by looking for valid credentials
     * in SharedPreferences.
     */
    private boolean checkIfLoggedIn() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String token = prefs.getString(KEY_AUTH_TOKEN, null);
        String userId = prefs.getString(KEY_USER_ID, null);

        // Empty strings count as logged out, the same as missing keys.
        return token != null && !token.isEmpty() && userId != null && !userId.isEmpty();
    }

    /**
     * Check if the app is exempt from battery optimization.
     * If not exempted, the system may kill the background service
     * while the app is not in the foreground.
     */
    private void checkBatteryOptimization() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
            Log.w("ConnectionService", "\u26a0\ufe0f Battery optimization is ENABLED - background connection may be killed!");
            // The user needs to disable battery optimization from app settings
            sendBroadcast(new Intent("com.syrinex.driver.BATTERY_OPTIMIZATION_NEEDED"));
        } else {
            Log.d("ConnectionService", "\u2705 Battery optimization is disabled - good for background connection");
        }
    }

    // -------------------------------------------------------------------------
    // Network monitoring - handles WiFi <-> Cellular transitions
    // -------------------------------------------------------------------------

    private void setupNetworkCallback() {
        // Without a Handler argument, these callbacks arrive on a ConnectivityManager thread, not
        // the main looper.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.d("ConnectionService", "\ud83c\udf10 Network available");

                // Update login state in case user logged in after service started
                isLoggedIn = checkIfLoggedIn();

                if (!isLoggedIn) {
                    Log.d("ConnectionService", "\u2139\ufe0f User not logged in - skipping reconnect");
                    updateNotification("Bright Lane - Login Required", "Please login to connect");
                    broadcastConnectionStatusIfChanged("disconnected", "not_logged_in");
                    return;
                }

                // Reconnect if the socket is down, or if onLost flagged a handover
                // of the network the socket was using.
                if (socketManager != null) {
                    // reconnectOnNextNetwork forces a reconnect even while isConnected() still
                    // reports true on the old network.
                    if (!socketManager.isConnected() || reconnectOnNextNetwork) {
                        // A later call replaces this one. If onLost at t=0 schedules t=2000 ms,
                        // onAvailable at t=300 ms moves it to t=1800 ms.
                        scheduleNetworkReconnect("Network available", 1500);
                    }
                }
            }

            @Override
            public void onLost(Network network) {
                Log.d("ConnectionService", "\u274c Network lost");

                // Uses the cached flag; unlike onAvailable, it does not reread SharedPreferences.
                if (!isLoggedIn) {
                    return;
                }

                // onLost fires for ANY network loss including the non-active one.
                // Only force reconnect if the lost network is the one the socket actually uses.
                if (socketManager != null && socketManager.isConnected()) {
                    // A null active network means no default network is left, so the lost one is
                    // treated as the socket's. The default may already have moved on (Wi-Fi lost
                    // while cellular takes over), so the socket's own network counts as well.
                    android.net.Network activeNetwork = (connectivityManager != null) ? connectivityManager.getActiveNetwork() : null;
                    if (activeNetwork == null || network.equals(activeNetwork) || network.equals(socketNetwork)) {
                        reconnectOnNextNetwork = true;
                        scheduleNetworkReconnect("Network handover", 2000);
                    } else {
                        // Only a backup/non-active network was lost - ignore completely
                        Log.d("ConnectionService", "\ud83c\udf10 Non-active network lost - socket unaffected");
                        return;
                    }
                }
                // Also update notification when network is lost
                updateNotification("Bright Lane - Connection Lost", "Waiting for internet...");
                // Broadcast disconnection status to the UI (only if not already disconnected)
                broadcastConnectionStatusIfChanged("disconnected", "network_lost");
            }
        };

        // Matches every network with INTERNET, not only the default, so onAvailable and onLost
        // fire once per network.
        NetworkRequest request = new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build();

        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    /**
     * Schedule a forced reconnect after the given delay, replacing any pending one.
     * The reconnect is skipped if no validated network is available by then.
     */
    private void scheduleNetworkReconnect(String reason, long delayMs) {
        if (socketManager == null) {
            return;
        }
        // Only one reconnect is pending at a time; the newest reason and delay win.
        if (pendingReconnect != null) {
            networkHandler.removeCallbacks(pendingReconnect);
        }
        pendingReconnect = new Runnable() {
            @Override
            public void run() {
                // Cleared first so a later schedule starts clean. Without a validated network,
                // nothing is retried from here: the next onAvailable schedules again, and
                // reconnectOnNextNetwork stays set until then.
                pendingReconnect = null;
                if (!isNetworkAvailable()) {
                    Log.d("ConnectionService", "\ud83c\udf10 " + reason + " - no validated network yet, waiting");
                    return;
                }
                Log.d("ConnectionService", "\ud83d\udd04 " + reason + " - forcing reconnection");
                reconnectOnNextNetwork = false;
                // Reloaded before reconnecting so credentials saved since the last connect are
                // used.
                socketManager.loadCredentials();
                socketManager.forceReconnect();
            }
        };
        networkHandler.postDelayed(pendingReconnect, delayMs);
    }

    private boolean isNetworkAvailable() {
        if (connectivityManager == null) {
            return false;
        }
        android.net.Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            return false;
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        // Require both INTERNET and VALIDATED so the reconnect only runs on a
        // network that has been confirmed to reach the internet.
        return capabilities != null
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    // -------------------------------------------------------------------------
    // Broadcast connection status to the UI via a system broadcast
    // -------------------------------------------------------------------------

    private void broadcastConnectionStatus(String status, String reason) {
        // Receivers always get "status" and get "reason" only when it is non-null; a missing
        // reason means none.
        Intent intent = new Intent("com.syrinex.driver.CONNECTION_STATUS");
        intent.putExtra("status", status);
        if (reason != null) {
            intent.putExtra("reason", reason);
        }
        sendBroadcast(intent);
        Log.d("ConnectionService", "\ud83d\udce1 Broadcasted connection status: " + status);
    }

    /**
     * Broadcast only when status/reason changed. "connected" is sent at once,
     * other states are debounced by STATUS_DEBOUNCE_MS.
     */
    private void broadcastConnectionStatusIfChanged(String status, String reason) {
        // The key combines both parts. ("disconnected", "network_lost") gives
        // "disconnected_network_lost" and ("connecting", null) gives "connecting"; repeating the
        // same pair is dropped.
        String state = status + (reason != null ? "_" + reason : "");
        if (state.equals(currentConnectionState)) {
            return;
        }
        // Recorded before the delayed send, so a state replaced within the debounce window is
        // never broadcast yet still counts as current for the next comparison.
        currentConnectionState = state;
        // A newer state cancels the pending one. A drop that returns to connected within 2 s sends
        // no disconnected broadcast, only another "connected".
        if (pendingStatusBroadcast != null) {
            statusDebounceHandler.removeCallbacks(pendingStatusBroadcast);
            pendingStatusBroadcast = null;
        }
        // "connected" goes out at once so the UI never lags behind a restored connection.
        if ("connected".equals(status)) {
            broadcastConnectionStatus(status, reason);
        } else {
            pendingStatusBroadcast = new Runnable() {
                @Override
                public void run() {
                    broadcastConnectionStatus(status, reason);
                    pendingStatusBroadcast = null;
                }
            };
            statusDebounceHandler.postDelayed(pendingStatusBroadcast, STATUS_DEBOUNCE_MS);
        }
    }

}
