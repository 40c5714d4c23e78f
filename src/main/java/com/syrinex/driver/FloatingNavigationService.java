/*
 * Keeps a trip meter running as a foreground service while the driver uses other apps. Callers
 * send intents to onStartCommand or call applyUpdate and applyForegroundActive, which post to the
 * main-thread handler; ACTION_START must come first, because updates are dropped while isStarted
 * is false. While jsForegroundActive is false the service owns GPS: filtered fused fixes in
 * onGpsUpdate grow the distance and route, recomputeFare rebuilds the fare, and a 5 s timer adds
 * rest time. syncState mirrors every change into static fields under sLock for the static readers;
 * the overlay and notification show it, and SharedPreferences keeps it for restoreState after a
 * sticky restart.
 */
package com.syrinex.driver;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Foreground Service that shows a small floating overlay on top of other apps
 * to let the driver monitor the fare and open the app.
 *
 * Start  → ACTION_START  (extras: sessionId, orderData)
 * Update → ACTION_UPDATE (extras: fare, distance, speed, status, lat, lng, baseFare, ...)
 * Hide   → ACTION_HIDE_OVERLAY  (remove overlay, keep service alive)
 * Show   → ACTION_SHOW_OVERLAY  (re-add overlay)
 * Stop   → ACTION_STOP   (full shutdown)
 */
public class FloatingNavigationService extends Service {

    private static final String TAG = "FloatingNav";

    /**
     * Intent actions handled in onStartCommand; an intent that carries no action at all is treated
     * as ACTION_START.
     */
    public static final String ACTION_START          = "com.syrinex.driver.FLOAT_START";
    public static final String ACTION_UPDATE         = "com.syrinex.driver.FLOAT_UPDATE";
    public static final String ACTION_HIDE_OVERLAY   = "com.syrinex.driver.FLOAT_HIDE";
    public static final String ACTION_SHOW_OVERLAY   = "com.syrinex.driver.FLOAT_SHOW";
    public static final String ACTION_STOP           = "com.syrinex.driver.FLOAT_STOP";
    /** Re-attaches to a running trip: reconciles GPS and overlay with the JS foreground flag and restarts the timers. */
    public static final String ACTION_ATTACH         = "com.syrinex.driver.FLOAT_ATTACH";
    /** Broadcast sent whenever the native GPS state changes (extra: state). */
    public static final String ACTION_LOCATION_STATE = "com.syrinex.driver.FLOAT_LOCATION_STATE";

    /**
     * The channel is created in onCreate on API 26 and later; NOTIFICATION_ID is shared by
     * startForeground and every later notify, so each rebuilt notification replaces the foreground
     * one instead of adding another.
     */
    private static final String CHANNEL_ID      = "whiteheart_floating_nav";
    private static final int    NOTIFICATION_ID  = 2002;

    /**
     * SharedPreferences file written by persistState, read by restoreState and wiped by
     * clearPersistedState; its isStarted key decides whether a sticky restart resumes the trip or
     * stops.
     */
    private static final String PREFS_NAME      = "FloatingNavPrefs";

    /**
     * Extra keys read by readExtras; each field changes only when its extra is present, so a
     * partial update leaves the other fields as they were.
     */
    public static final String EXTRA_PICKUP       = "pickup";
    public static final String EXTRA_DESTINATION  = "destination";
    public static final String EXTRA_LAT          = "lat";
    public static final String EXTRA_LNG          = "lng";
    public static final String EXTRA_SESSION_ID   = "sessionId";
    public static final String EXTRA_ORDER_DATA   = "orderData";
    public static final String EXTRA_FARE         = "fare";
    public static final String EXTRA_DISTANCE     = "distance";
    public static final String EXTRA_SPEED        = "speed";
    public static final String EXTRA_STATUS              = "status";
    public static final String EXTRA_BASE_FARE           = "baseFare";
    public static final String EXTRA_FARE_RATE           = "fareRate";
    public static final String EXTRA_DEMAND_VALUE        = "demandValue";
    public static final String EXTRA_TOTAL_REST_TIME     = "totalRestTime";
    public static final String EXTRA_ROUTE_POLYLINE      = "routePolyline";
    public static final String EXTRA_STATE               = "state";
    /** Whether the JS layer currently owns GPS tracking and the UI. */
    public static final String EXTRA_FOREGROUND_ACTIVE    = "foregroundActive";
    /**
     * Action that only flips jsForegroundActive through setForegroundActive, handing GPS and the
     * overlay to the JS side or taking them back.
     */
    public static final String ACTION_SET_FOREGROUND_ACTIVE = "com.syrinex.driver.FLOAT_SET_FOREGROUND_ACTIVE";
    /**
     * Wait-charge settings: milliseconds of free waiting, and the charge for each whole minute
     * beyond it; both feed recomputeFare.
     */
    public static final String EXTRA_WAIT_FREE_MS         = "waitFreeMs";
    public static final String EXTRA_WAIT_CHARGE_PER_MIN  = "waitChargePerMin";
    /**
     * Period of RestTickRunnable; each resting tick adds exactly this many milliseconds to
     * totalRestTimeMs, so 12 ticks make one counted minute.
     */
    private static final long REST_TICK_MS               = 5000L;

    // ── Native GPS state constants ──────────────────────────────────────────
    public static final String STATE_STARTING           = "starting";
    public static final String STATE_TRACKING           = "tracking";
    public static final String STATE_PERMISSION_DENIED  = "permission_denied";
    public static final String STATE_LOCATION_DISABLED  = "location_disabled";
    public static final String STATE_STOPPED            = "stopped";
    /**
     * STATE_IDLE is the value before any instance has set a state; STATE_STOPPED is what fullStop
     * and clearState leave behind.
     */
    public static final String STATE_IDLE               = "idle";

    /**
     * Written in onCreate and cleared in onDestroy only if it still points at that instance; the
     * static entry points read it once into a local so a concurrent clear cannot null it between
     * the check and the use.
     */
    private static volatile FloatingNavigationService sInstance;

    /**
     * Guards every static s* field below, so readers on other threads see a consistent set of
     * values written by syncState.
     */
    private static final Object sLock = new Object();
    private static boolean  sRunning   = false;
    private static String   sNativeState = "idle";
    /**
     * Copies of the instance trip values, refreshed by syncState, so callers can read the trip
     * without a service reference.
     */
    private static double   sDistance = 0, sFare = 0, sSpeed = 0;
    private static double   sLat = 0, sLng = 0;
    private static double   sTotalRestTimeMs = 0;
    /**
     * Accepted GPS points queued for drainTrackCoords; onGpsUpdate appends, and only a drain or
     * clearState empties it, so it keeps growing while nobody drains it.
     */
    private static java.util.List<double[]> sTrackCoords = new ArrayList<>();

    private WindowManager windowManager;
    private android.os.Handler handler;
    /**
     * Time of the last mini map redraw; updateMiniMap skips non-forced redraws within 3000 ms of
     * it.
     */
    private long lastMiniMapUpdate = 0;

    /**
     * Non-null means the overlay has been built; showOverlay checks it to avoid adding the window
     * twice and removeOverlay to know there is something to remove.
     */
    private View miniView;

    /**
     * Window position of the overlay; setupDrag changes x and y in place and pushes them with
     * updateViewLayout.
     */
    private WindowManager.LayoutParams miniParams;

    // Lite-mode mini map inside the overlay
    private MapView miniMapView;
    /**
     * Set only once getMapAsync delivers the map; until then updateMiniMap returns at its null
     * check.
     */
    private GoogleMap miniMap;
    private Polyline miniMapTrack;
    private Marker miniMapCar;

    /**
     * Trip identity set on the first ACTION_START, from the extra or a random UUID, and kept by
     * later STARTs.
     */
    private String sessionId;
    private long   startedAt       = 0;
    /**
     * JSON text from EXTRA_ORDER_DATA, passed through to the snapshot and preferences without
     * being parsed here.
     */
    private String orderDataJson   = "{}";

    // Real-time trip state (updated by JS via ACTION_UPDATE)
    private double currentFare     = 0;
    /**
     * Kilometres, since onGpsUpdate adds deltaM / 1000 for each accepted step.
     */
    private double currentDistance = 0;
    /**
     * km/h: GPS speed in m/s is multiplied by 3.6 before it is stored.
     */
    private double currentSpeed    = 0;
    /**
     * Only "active" lets GPS add distance and only "resting" lets the rest timer add wait time;
     * any other value does neither.
     */
    private String currentStatus   = "active";
    /**
     * A position of exactly 0,0 is treated as no position by maybeAppendRoutePoint, updateMiniMap
     * and the last-location seed.
     */
    private double currentLat      = 0;
    private double currentLng      = 0;
    /**
     * Wall-clock milliseconds of the last change to the trip values, copied into the snapshot and
     * preferences.
     */
    private long   updatedAt       = 0;

    // Fare breakdown — sent from JS, used to recompute the fare natively from GPS distance
    private double baseFare          = 2000;
    /**
     * Defaults apply until readExtras or restoreState overrides them; fareRate is per kilometre,
     * since recomputeFare multiplies it by currentDistance, and demandValue is added once as a
     * flat amount.
     */
    private double fareRate          = 1000;
    private double demandValue       = 0;
    private double totalRestTimeMs   = 0;
    private double waitFreeMs        = 600_000;   // 10 min free wait
    private double waitChargePerMin  = 500;

    /**
     * True from a successful requestLocationUpdates until stopLocationTracking; it is not yet set
     * while the settings check is still pending.
     */
    private boolean gpsActive = false;
    /**
     * Last state passed to setNativeState, used to skip broadcasting the same state twice.
     */
    private String currentNativeState = STATE_IDLE;
    /**
     * When true the JS layer owns GPS and UI: native GPS is stopped, the overlay removed, the rest
     * timer stops counting, and GPS-driven refreshes skip the overlay.
     */
    private boolean jsForegroundActive = false;

    /**
     * Period of the heartbeat, which renews the wakelock, re-posts the notification, persists and
     * restarts native GPS when it should be running.
     */
    private static final long   HEARTBEAT_MS         = 30_000;

    // GPS route — accepted points from session start, capped at MAX_PERSISTED_POINTS.
    // Persisted to SharedPreferences for crash/restart recovery.
    private static final int MAX_PERSISTED_POINTS = 3000;

    /**
     * {lat, lng} pairs in arrival order, fed by onGpsUpdate and maybeAppendRoutePoint; once it
     * exceeds MAX_PERSISTED_POINTS the oldest is dropped, so it holds at most 3000.
     */
    private final java.util.List<double[]> allRoutePoints = new ArrayList<>();

    /**
     * True between ACTION_START, or a successful restore, and fullStop; it gates updates, GPS
     * requests and whether onTaskRemoved keeps the service running.
     */
    private boolean isStarted = false;

    private Runnable heartbeatRunnable;
    private Runnable restTickRunnable;
    private PowerManager.WakeLock wakeLock;

    /**
     * Two separate throttles: notifications at most every 3 s and persistence at most every 10 s;
     * lastPersistTime is shared with applyUpdateOnMain.
     */
    private long lastNotifTime = 0;
    private long lastPersistTime = 0;
    private static final long NOTIF_THROTTLE_MS    = 3000;
    private static final long PERSIST_THROTTLE_MS  = 10000;

    /**
     * Always two decimals, e.g. 3.456 km shows as 3.46; it uses the device locale's decimal
     * separator, unlike fareFmt.
     */
    private final DecimalFormat distFmt = new DecimalFormat("0.00");
    private final NumberFormat  fareFmt;

    public FloatingNavigationService() {
        // Locale.US fixes the grouping separator to a comma, so 12500 renders as 12,500 whatever
        // the device locale.
        fareFmt = NumberFormat.getNumberInstance(Locale.US);
    }

    // Fused Location Provider — updates can be removed so stopLocationTracking() works on stop/restart.
    private FusedLocationProviderClient fusedClient;
    /**
     * Created once in onCreate and reused, so removeLocationUpdates is given the same object that
     * was registered.
     */
    private LocationCallback fusedCallback;
    private SettingsClient settingsClient;
    /**
     * Anchor for the next distance step; null until the first usable fix or the last-known seed,
     * and reset by each startLocationTracking.
     */
    private Location lastLocation;

    // ── Lifecycle ────────────────────────────────────────────────────────────

    @Override
    public void onCreate() {
        // Runs once per instance before any onStartCommand; it sets up the handler, clients and
        // callback that later methods use without null checks, and takes the wakelock at once,
        // before any trip exists.
        super.onCreate();
        sInstance = this;
        // Main-looper handler: static entry points and timers post here, so their work runs on the
        // same thread as the lifecycle callbacks.
        handler = new android.os.Handler(android.os.Looper.getMainLooper());
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        fusedClient   = LocationServices.getFusedLocationProviderClient(this);
        settingsClient = LocationServices.getSettingsClient(this);
        createNotificationChannel();

        // Prepare FusedLocationProvider callback (requestLocationUpdates called in startLocationTracking)
        initLocationCallback();

        // Acquire partial wakelock to prevent throttling
        acquireWakeLock();
    }

    /**
     * Stops GPS and both timers so no callback acts on a dead instance, removes the overlay,
     * resets the static readers and releases the wakelock; unlike fullStop it leaves the saved
     * trip in SharedPreferences, which lets a sticky restart resume it.
     */
    @Override
    public void onDestroy() {
        if (sInstance == this) sInstance = null;
        stopLocationTracking();
        stopRestTimer();
        stopHeartbeat();
        removeOverlay();
        clearState();
        releaseWakeLock();
        super.onDestroy();
    }

    /** Applies trip state from an update intent on the main thread of the running service. */
    public static void applyUpdate(Intent intent) {
        // Static entry point for callers without a service reference; with no live instance or
        // handler the update is silently dropped, otherwise it is posted rather than applied
        // inline so it runs on the main thread.
        FloatingNavigationService service = sInstance;
        if (service != null) {
            android.os.Handler handler = service.handler;
            if (handler != null) {
                handler.post(new PairDispatchRunnable(service, intent, 1));
            }
        }
    }

    /**
     * Static bridge into applyUpdateOnMain for code that holds both a service and an intent.
     */
    static void handleIntent(FloatingNavigationService service, Intent intent) {
        applyUpdateOnMain(service, intent);
    }

private static void applyUpdateOnMain(FloatingNavigationService service, Intent intent) {
        // Before ACTION_START or after fullStop nothing is applied, so an update can never create
        // a trip.
        if (!service.isStarted) return;

        // Saved before readExtras overwrites it, so a status change can be detected below.
        String prevStatus = service.currentStatus;
        service.readExtras(intent);
        // Adds the position from the intent as a route point if it is at least 5 m from the last
        // one.
        service.maybeAppendRoutePoint();
        service.updatedAt = System.currentTimeMillis();
        service.syncState();

        long now = System.currentTimeMillis();
        // Null-aware because readExtras may store a null status; null to "active" counts as a
        // change, null to null does not.
        boolean statusChanged = (prevStatus == null)
                ? (service.currentStatus != null)
                : !prevStatus.equals(service.currentStatus);

        // A status change, e.g. active to resting, is written at once so a restart resumes the
        // right mode; otherwise at most every 10 s, so updates arriving every second write about
        // once in ten.
        if (statusChanged || now - service.lastPersistTime >= PERSIST_THROTTLE_MS) {
            service.lastPersistTime = now;
            service.persistState();
        }

        // Overlay and mini map refresh only while the native side owns the UI; the mini map call
        // is limited to one redraw per 3 s.
        if (!service.jsForegroundActive) {
            service.updateOverlayTexts();
            service.updateMiniMap(false);
        }
    }

    /** Lets JS toggle whether the native layer may use GPS + overlay. */
    public static void applyForegroundActive(boolean active) {
        // Same posting pattern as applyUpdate; setForegroundActive ignores a value equal to the
        // current flag.
        FloatingNavigationService service = sInstance;
        if (service != null) {
            android.os.Handler handler = service.handler;
            if (handler != null) {
                handler.post(() -> service.setForegroundActive(active));
            }
        }
    }

    /**
     * Binding is not supported; control goes through start intents and the static methods.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Every path returns START_STICKY, so after a kill the system may restart the service with a
     * null intent, which the restore branch handles first.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Always enter foreground mode, also for sticky restarts.
        startForeground(NOTIFICATION_ID, buildNotification());

        if (intent == null) {
            // Sticky restart after kill: restore persisted trip, then reconcile GPS + watchdog.
            if (restoreState()) {
                Log.d(TAG, "Service restarted by OS — restoring trip (dist=" + currentDistance + ")");
                // syncState runs before the overlay so static readers see the restored trip;
                // restoreState does not touch jsForegroundActive, which is false on a fresh
                // instance, so GPS and the overlay are taken natively.
                syncState();
                showOverlay();
                startLocationTracking();
                startHeartbeat();
                startRestTimer();
                return START_STICKY;
            }
            // No saved trip: fullStop also clears preferences and calls stopSelf, and START_STICKY
            // is still returned.
            Log.d(TAG, "Service restarted but no saved state — stopping");
            fullStop();
            return START_STICKY;
        }

        String action = intent.getAction();
        if (action == null) action = ACTION_START;

        switch (action) {
            case ACTION_SET_FOREGROUND_ACTIVE: {
                setForegroundActive(intent.getBooleanExtra(EXTRA_FOREGROUND_ACTIVE, false));
                break;
            }
            case ACTION_ATTACH: {
                // ATTACH changes the owner only when the extra is present; otherwise the current
                // owner stays.
                if (intent.hasExtra(EXTRA_FOREGROUND_ACTIVE)) {
                    jsForegroundActive = intent.getBooleanExtra(EXTRA_FOREGROUND_ACTIVE, jsForegroundActive);
                }
                // Without a running trip ATTACH does nothing; with one it reconciles ownership
                // both ways and makes sure both timers exist, their start methods being no-ops
                // when already running.
                if (isStarted) {
                    if (!jsForegroundActive) {
                        if (!gpsActive) startLocationTracking();
                        showOverlay();
                    } else {
                        stopLocationTracking();
                        removeOverlay();
                    }
                    startHeartbeat();
                    startRestTimer();
                    syncState();
                }
                break;
            }

            // ── START ──────────────────────────────────────────────────────
            case ACTION_START: {
                // Extras are read before the isStarted check, so a fresh START can carry fare
                // settings and a repeated START refreshes them.
                readExtras(intent);
                if (intent.hasExtra(EXTRA_FOREGROUND_ACTIVE)) {
                    jsForegroundActive = intent.getBooleanExtra(EXTRA_FOREGROUND_ACTIVE, false);
                }

                // A repeated START keeps the session, start time and route and only refreshes
                // values and ownership; startLocationTracking and showOverlay return early when
                // already active.
                if (isStarted) {
                    updatedAt = System.currentTimeMillis();
                    syncState();
                    persistState();
                    if (jsForegroundActive) {
                        stopLocationTracking();
                        removeOverlay();
                    } else {
                        // The flag may have just passed to native: take GPS and the pill back.
                        startLocationTracking();
                        showOverlay();
                        updateOverlayTexts();
                    }
                    break;
                }

                // A START without a sessionId extra gets a random UUID.
                sessionId = intent.hasExtra(EXTRA_SESSION_ID)
                        ? intent.getStringExtra(EXTRA_SESSION_ID)
                        : java.util.UUID.randomUUID().toString();
                if (intent.hasExtra(EXTRA_ORDER_DATA)) {
                    orderDataJson = intent.getStringExtra(EXTRA_ORDER_DATA);
                }
                startedAt = System.currentTimeMillis();
                updatedAt = startedAt;
                isStarted = true;
                // A new session starts with an empty route.
                allRoutePoints.clear();
                // STATE_STARTING is broadcast before GPS starts; requestFusedUpdates later moves
                // it to tracking, or a failure path to permission_denied or location_disabled.
                setNativeState(STATE_STARTING);
                syncState();
                // Written at once so the isStarted marker is on disk before anything can kill the
                // process.
                persistState();
                if (!jsForegroundActive) {
                    showOverlay();
                    startLocationTracking();
                }
                // Both timers run even while JS owns GPS: the heartbeat still renews the wakelock
                // and notification, and the rest timer skips its work.
                startHeartbeat();
                startRestTimer();
                break;
            }

            // ── UPDATE (real-time trip data from JS) ───────────────────────
            case ACTION_UPDATE: {
                // Without a trip the update is dropped, as in applyUpdateOnMain, and a service
                // started only for it stops again.
                if (!isStarted) {
                    stopSelf(startId);
                    break;
                }
                readExtras(intent);
                updatedAt = System.currentTimeMillis();
                syncState();
                // This path writes each update at once instead of throttling it.
                persistState();
                if (!jsForegroundActive) {
                    updateOverlayTexts();
                }
                break;
            }

            case ACTION_HIDE_OVERLAY:
                // Only the overlay goes; GPS, timers and the trip keep running, and the overlay
                // returns only through SHOW, START, ATTACH, a foreground hand-back or a restart.
                removeOverlay();
                break;

            case ACTION_SHOW_OVERLAY:
                // SHOW respects JS ownership; startRestTimer is a no-op when the timer already
                // runs.
                if (!jsForegroundActive) showOverlay();
                startRestTimer();
                break;

            case ACTION_STOP:
                fullStop();
                break;
        }
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // With a trip running, swiping the app away persists state and keeps the service alive;
        // without one the default handling applies.
        if (isStarted) {
            Log.d(TAG, "App swiped from recents — service continues running");
            persistState();
            // Keep running — do NOT call super which would destroy service
        } else {
            super.onTaskRemoved(rootIntent);
        }
    }

    // ── Overlay management ───────────────────────────────────────────────────

    private void showOverlay() {
        // An existing overlay is left alone, so repeated calls add the window only once.
        if (miniView != null) return;

        // Without overlay permission the service keeps GPS running but shows no pill overlay.
        if (!Settings.canDrawOverlays(this)) {
            Log.w(TAG, "No overlay permission — skipping pill UI, GPS still active");
            return; // GPS continues, driver sees notification instead
        }

        // Inflated with a null parent; its layout parameters come from miniParams when it is added
        // to the window.
        miniView = LayoutInflater.from(this).inflate(R.layout.floating_nav_mini, null);

        // TYPE_APPLICATION_OVERLAY is required from Android 8.0 (API 26); older releases use
        // TYPE_PHONE.
        int layoutType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;

        // WRAP_CONTENT sizes the window to the pill; FLAG_NOT_FOCUSABLE lets key input reach the
        // app underneath, and FLAG_LAYOUT_IN_SCREEN places it relative to the whole screen.
        miniParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        );
        // START|TOP gravity makes x and y pixel offsets from the top-left corner, starting 40 px
        // in and 200 px down.
        miniParams.gravity = Gravity.START | Gravity.TOP;
        miniParams.x = 40;
        miniParams.y = 200;

        // Drag, click handlers, texts and map are all set up before addView, so the pill appears
        // already filled in.
        setupDrag();

        miniView.findViewById(R.id.btn_open_app).setOnClickListener(new FloatingClickListener(this, 0));
        miniView.findViewById(R.id.btn_close_mini).setOnClickListener(new FloatingClickListener(this, 1));

        updateOverlayTexts();
        setupMiniMap();

        // If the window manager refuses the view, miniView is reset so a later showOverlay can try
        // again.
        try {
            windowManager.addView(miniView, miniParams);
        } catch (Exception e) {
            Log.e(TAG, "Cannot add overlay", e);
            miniView = null;
            // GPS continues even if overlay fails
        }
    }

    /**
     * Destroys the mini map before removing its window so the MapView gets onPause and onDestroy;
     * removeView errors are ignored and miniView is cleared, so repeated calls do no harm.
     */
    private void removeOverlay() {
        destroyMiniMap();
        if (miniView != null) {
            try { windowManager.removeView(miniView); } catch (Exception ignored) {}
            miniView = null;
        }
    }

    /**
     * Open brings the app's launch activity forward; close removes only the overlay and leaves the
     * trip running.
     */
    static void onOpenAppClick(FloatingNavigationService service, View view) { service.openApp(); }
    static void onCloseClick(FloatingNavigationService service, View view) { service.removeOverlay(); }

    // ── GPS tracking ─────────────────────────────────────────────────────────

    /**
     * LocationCallback for continuous tracking via the Fused Location Provider.
     * Updates are delivered on the main looper.
     */
    private void initLocationCallback() {
        // One callback handles both availability and results; unavailable location reports
        // location_disabled at any time, available location reports tracking only during a trip,
        // and only the newest location of each batch is used.
        fusedCallback = new LocationCallback() {
            @Override public void onLocationAvailability(LocationAvailability avail) {
                if (!avail.isLocationAvailable()) {
                    setNativeState(STATE_LOCATION_DISABLED);
                } else if (isStarted) {
                    setNativeState(STATE_TRACKING);
                }
            }
            @Override public void onLocationResult(LocationResult result) {
                Location loc = result.getLastLocation();
                if (loc != null) onGpsUpdate(loc);
            }
        };
    }

    /**
     * Checks Location Settings first, then requests updates from the Fused Location
     * Provider with PRIORITY_HIGH_ACCURACY at 1s intervals.
     */
    private void startLocationTracking() {
        // Prevents a second registration once updates are running; gpsActive becomes true only
        // later, in requestFusedUpdates.
        if (gpsActive) return;
        // Without fine or coarse permission the state becomes permission_denied and nothing is
        // requested; the heartbeat tries again every 30 s while the native side owns GPS.
        if (!hasLocationPermission()) {
            Log.w(TAG, "No location permission — cannot start tracking");
            setNativeState(STATE_PERMISSION_DENIED);
            return;
        }

        lastLocation = null; // Reset so first GPS fix sets origin, not a jump from stale location

        // 1000 ms interval at high accuracy, at least 1 m between updates, and no waiting for an
        // accurate first fix.
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000)
                .setMinUpdateDistanceMeters(1f)
                .setWaitForAccurateLocation(false)
                .build();

        // Check GPS settings; updates are requested whether or not they are satisfied
        LocationSettingsRequest settingsReq = new LocationSettingsRequest.Builder()
                .addLocationRequest(request)
                .build();

        // Success is delivered on the main thread explicitly; the failure listener has no
        // executor, which in the Tasks API also means the main thread.
        Task settingsTask = settingsClient.checkLocationSettings(settingsReq);
        // Each of the two handlers ends in requestFusedUpdates(). The failure handler first reports
        // STATE_LOCATION_DISABLED.
        LocationSettingsListener settingsListener = new LocationSettingsListener(this, request);
        settingsTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, settingsListener);
        settingsTask.addOnFailureListener(settingsListener);
    }

    /**
     * Settings satisfied: requestFusedUpdates is left to set the state to tracking.
     */
    static void onLocationSettingsSuccess(FloatingNavigationService service, LocationRequest request, LocationSettingsResponse response) {
        service.requestFusedUpdates(request);
    }

    static void onLocationSettingsFailure(FloatingNavigationService service, LocationRequest request, Exception e) {
        // User refused or setting unavailable — still attempt; FLP will return
        // whatever it can and onLocationAvailability will report the status
        Log.w(TAG, "Location settings not satisfied: " + e.getMessage());
        // Reporting location_disabled first makes requestFusedUpdates keep that state instead of
        // overwriting it with tracking; onLocationAvailability can switch it later.
        service.setNativeState(STATE_LOCATION_DISABLED);
        service.requestFusedUpdates(request);
    }

    private boolean hasLocationPermission() {
        // Either fine or coarse location permission counts as granted.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestFusedUpdates(LocationRequest request) {
        // The trip may have stopped, or JS taken GPS over, while the settings check was pending.
        if (!isStarted || jsForegroundActive) return;
        // Permission is checked again because it can change while the settings check runs; the
        // SecurityException catch covers the same case at the call itself.
        if (!hasLocationPermission()) {
            setNativeState(STATE_PERMISSION_DENIED);
            return;
        }
        try {
            // Results arrive on the main looper, the same thread as the handler and lifecycle code
            // that share these fields.
            fusedClient.requestLocationUpdates(request, fusedCallback, Looper.getMainLooper());
            // Set only after the request call returns, so stopLocationTracking removes only a
            // request that was actually made.
            gpsActive = true;
            // A location_disabled reported by the settings failure is kept.
            if (!STATE_LOCATION_DISABLED.equals(currentNativeState)) {
                setNativeState(STATE_TRACKING);
            }

            // Seed the origin from the last known location if no fix has arrived yet
            Task lastLocationTask = fusedClient.getLastLocation();
            // Seeds only if no live fix has set the anchor first; lat and lng are filled only
            // while still 0,0, so a position supplied by JS is not overwritten.
            OnSuccessListener onLastLocation = result -> {
                Location loc = (Location) result;
                if (loc != null && lastLocation == null) {
                    lastLocation = loc;
                    if (currentLat == 0 && currentLng == 0) {
                        currentLat = loc.getLatitude();
                        currentLng = loc.getLongitude();
                    }
                }
            };
            lastLocationTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, onLastLocation);

            Log.d(TAG, "Fused location tracking started");
        } catch (SecurityException e) {
            setNativeState(STATE_PERMISSION_DENIED);
        }
    }

    private void stopLocationTracking() {
        // No-op when updates were never registered; removal errors are ignored and the flag is
        // cleared either way, so a later start can register again.
        if (!gpsActive) return;
        try {
            fusedClient.removeLocationUpdates(fusedCallback);
        } catch (Exception ignored) {}
        gpsActive = false;
    }

    /**
     * Turns each fused fix into trip progress through a chain of guards: age, accuracy, then step
     * length and implied speed. Only a step passing all of them adds distance, a route point and a
     * fare update; the position itself changes for any fix newer than 30 s, so the car marker
     * follows the device even when the step is rejected.
     */
    private void onGpsUpdate(Location loc) {
        // ── Timestamp guard ──────────────────────────────────────────────────
        // Discard updates older than 30 seconds (cached fixes).
        long locAgeMs = System.currentTimeMillis() - loc.getTime();
        // E.g. a cached fix stamped 45 s ago is dropped entirely, without moving the position or
        // the anchor.
        if (locAgeMs > 30_000) return;

        currentLat = loc.getLatitude();
        currentLng = loc.getLongitude();

        // Distance accrues only while status is "active" and an anchor exists; otherwise the fix
        // just becomes the anchor and speed reads 0, so movement while "resting" or before the
        // first fix is never added.
        if ("active".equals(currentStatus) && lastLocation != null) {
            // ── Accuracy guard ──────────────────────────────────────────────
            // getAccuracy() returns horizontal accuracy in meters.
            if (loc.hasAccuracy() && loc.getAccuracy() > 100f) {
                // > 100 m: signal too poor to trust
                return;
            }

            float[] result = new float[1];
            Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(),
                    loc.getLatitude(), loc.getLongitude(), result);
            float deltaM = result[0];
            // Time between the fixes' own timestamps, not between their arrivals.
            long deltaMs = loc.getTime() - lastLocation.getTime();

            // ── Movement threshold ───────────────────────────────────────────
            // Reject sub-3m jitter (GPS noise). Reject >500m in one update (outlier).
            boolean validMovement = deltaM >= 3f && deltaM < 500f;

            // ── Speed guard ─────────────────────────────────────────────────
            // About 250 km/h (69.4 m/s) max; anything above is treated as a GPS jump.
            if (deltaMs > 0 && deltaM > 0) {
                // Metres per millisecond times 1000; e.g. 60 m in 500 ms is 120 m/s, above 69.4,
                // so the fix is rejected but becomes the new anchor. A time step of 0 or less
                // skips this guard.
                double impliedMps = deltaM / deltaMs * 1000.0;
                if (impliedMps > 69.4) {
                    Log.w(TAG, "GPS jump rejected: " + deltaM + "m in " + deltaMs + "ms");
                    // Re-anchoring here means the next step is measured from the jumped position.
                    lastLocation = loc;
                    return;
                }
            }

            // Steps from 3 m up to just under 500 m count; 2 m of jitter, or a 600 m leap slow
            // enough to pass the speed guard, only moves the anchor.
            if (validMovement) {
                // E.g. a 25 m step adds 0.025 km, worth 25 at a fareRate of 1000 per km.
                currentDistance += deltaM / 1000.0;
                // GPS speed is in m/s, so 10 m/s shows as 36 km/h; a fix without speed reads 0.
                currentSpeed = loc.hasSpeed() ? loc.getSpeed() * 3.6 : 0;
                recomputeFare();
                updatedAt = System.currentTimeMillis();
                double[] pt = {loc.getLatitude(), loc.getLongitude()};
                // The same array goes into both the drain queue and the route list.
                synchronized (sLock) { sTrackCoords.add(pt); }
                allRoutePoints.add(pt);
                if (allRoutePoints.size() > MAX_PERSISTED_POINTS) allRoutePoints.remove(0);
                syncState();
                if (!jsForegroundActive) {
                    // UI work is posted rather than done inline; the notification and persistence
                    // follow their 3 s and 10 s throttles.
                    handler.post(new DispatchRunnable(this, 1));
                    throttledNotificationUpdate();
                }
            }
            // Note: we always update lastLocation even for rejected movements,
            // EXCEPT for accuracy-rejected fixes (we don't want to re-anchor
            // on a noisy position — keep the old anchor until a good fix arrives).
        } else {
            currentSpeed = 0;
            syncState();
        }
        lastLocation = loc;
    }

    /**
     * Refreshes the overlay texts and asks for a throttled mini map redraw.
     */
    static void refreshAfterGps(FloatingNavigationService service) {
        service.updateOverlayTexts();
        service.updateMiniMap(false);
    }

    /**
     * Fare = baseFare + distance × fareRate + demandValue + a charge for whole rest minutes beyond
     * the free wait. E.g. base 2000, 3.5 km at 1000, demand 0 and 870000 ms of rest: 14 whole
     * minutes minus 10 free gives 4 × 500 = 2000, so the total is 7500.
     */
    private void recomputeFare() {
        double metered    = currentDistance * fareRate;
        double freeMin    = waitFreeMs / 60000.0;
        // A partial minute is not charged until it completes; 10.9 minutes counts as 10.
        double completedMinutes = Math.floor(totalRestTimeMs / 60000.0);
        // Clamped at 0 so waiting inside the free period never lowers the fare.
        double billableMinutes = Math.max(0, completedMinutes - freeMin);
        double restCharge = billableMinutes * waitChargePerMin;
        currentFare       = baseFare + metered + demandValue + restCharge;
    }

    private void readExtras(Intent intent) {
        // A fare or distance sent by JS replaces the native value; the next accepted GPS step
        // recomputes the fare from distance again.
        if (intent.hasExtra(EXTRA_FARE)) {
            currentFare = intent.getDoubleExtra(EXTRA_FARE, currentFare);
        }
        if (intent.hasExtra(EXTRA_DISTANCE)) {
            currentDistance = intent.getDoubleExtra(EXTRA_DISTANCE, currentDistance);
        }
        if (intent.hasExtra(EXTRA_SPEED)) {
            currentSpeed = intent.getDoubleExtra(EXTRA_SPEED, currentSpeed);
        }
        if (intent.hasExtra(EXTRA_STATUS)) {
            // getStringExtra may return null here, which is why status checks elsewhere call
            // equals on the literal.
            currentStatus = intent.getStringExtra(EXTRA_STATUS);
        }
        if (intent.hasExtra(EXTRA_LAT)) {
            currentLat = intent.getDoubleExtra(EXTRA_LAT, currentLat);
        }
        if (intent.hasExtra(EXTRA_LNG)) {
            currentLng = intent.getDoubleExtra(EXTRA_LNG, currentLng);
        }
        if (intent.hasExtra(EXTRA_BASE_FARE)) {
            baseFare = intent.getDoubleExtra(EXTRA_BASE_FARE, baseFare);
        }
        if (intent.hasExtra(EXTRA_FARE_RATE)) {
            fareRate = intent.getDoubleExtra(EXTRA_FARE_RATE, fareRate);
        }
        if (intent.hasExtra(EXTRA_DEMAND_VALUE)) {
            demandValue = intent.getDoubleExtra(EXTRA_DEMAND_VALUE, demandValue);
        }
        if (intent.hasExtra(EXTRA_TOTAL_REST_TIME)) {
            totalRestTimeMs = intent.getDoubleExtra(EXTRA_TOTAL_REST_TIME, totalRestTimeMs);
        }
        if (intent.hasExtra(EXTRA_WAIT_FREE_MS)) {
            waitFreeMs = intent.getDoubleExtra(EXTRA_WAIT_FREE_MS, waitFreeMs);
        }
        if (intent.hasExtra(EXTRA_WAIT_CHARGE_PER_MIN)) {
            waitChargePerMin = intent.getDoubleExtra(EXTRA_WAIT_CHARGE_PER_MIN, waitChargePerMin);
        }
    }

    // ── Overlay visuals ───────────────────────────────────────────────────────

    private void setupDrag() {
        // Saves the raw touch point and the window position at ACTION_DOWN in arrays the lambda
        // can change; each move sets position = start + finger delta. E.g. down at (100, 300) with
        // the window at (40, 200), then a move to (150, 320) puts the window at (90, 220).
        final int[] touch = new int[2];
        final int[] winPos = new int[2];
        miniView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch[0] = (int) event.getRawX();
                    touch[1] = (int) event.getRawY();
                    winPos[0] = miniParams.x;
                    winPos[1] = miniParams.y;
                    return false; // let click pass
                case MotionEvent.ACTION_MOVE:
                    miniParams.x = winPos[0] + ((int) event.getRawX() - touch[0]);
                    miniParams.y = winPos[1] + ((int) event.getRawY() - touch[1]);
                    try { windowManager.updateViewLayout(miniView, miniParams); } catch (Exception ignored) {}
                    return true;
                default:
                    return false;
            }
        });
    }

    private void updateOverlayTexts() {
        // No-op without an overlay; lookup or text errors are only logged, so the GPS and timer
        // paths that call this keep going.
        if (miniView == null) return;
        try {
            TextView tvFare = miniView.findViewById(R.id.mini_fare);
            TextView tvDist = miniView.findViewById(R.id.mini_distance);
            TextView tvSpeed = miniView.findViewById(R.id.mini_speed);
            // Fare is rounded to a whole number with US grouping, so 7499.6 shows as "7,500 Ks";
            // speed 12.6 shows as "13 km/h".
            tvFare.setText(fareFmt.format(Math.round(currentFare)) + " Ks");
            tvDist.setText(distFmt.format(currentDistance) + " km");
            tvSpeed.setText(Math.round(currentSpeed) + " km/h");
        } catch (Exception e) {
            Log.w(TAG, "updateOverlayTexts error: " + e.getMessage());
        }
    }

    private void destroyMiniMap() {
        // References are dropped first so updateMiniMap stops at its null check, then the MapView
        // is paused and destroyed with errors ignored.
        miniMap      = null;
        miniMapTrack = null;
        miniMapCar   = null;
        if (miniMapView != null) {
            try { miniMapView.onPause();   } catch (Exception ignored) {}
            try { miniMapView.onDestroy(); } catch (Exception ignored) {}
            miniMapView = null;
        }
    }

    private void setupMiniMap() {
        try {
            // The map is optional: a missing container returns quietly, and any failure tears down
            // what was built, leaving the overlay without a map.
            FrameLayout container = miniView.findViewById(R.id.mini_map_container);
            if (container == null) return;

            // Lite mode draws a static map image without gestures; toolbar, compass and zoom
            // controls are turned off.
            com.google.android.gms.maps.GoogleMapOptions opts =
                new com.google.android.gms.maps.GoogleMapOptions()
                    .liteMode(true)
                    .mapToolbarEnabled(false)
                    .compassEnabled(false)
                    .zoomControlsEnabled(false);

            miniMapView = new com.google.android.gms.maps.MapView(this, opts);
            // Use null Bundle — valid for a transient overlay MapView
            miniMapView.onCreate(null);
            miniMapView.setClickable(false);
            container.addView(miniMapView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ));
            container.setVisibility(View.VISIBLE);

            // The callback runs later on the main thread; the marker starts at the current
            // position, centred by the 0.5 anchor, and a forced redraw shows the stored route at
            // once instead of waiting for the 3 s throttle.
            miniMapView.getMapAsync(gmap -> {
                miniMap = gmap;
                try {
                    gmap.getUiSettings().setMapToolbarEnabled(false);
                    miniMapCar = gmap.addMarker(
                        new com.google.android.gms.maps.model.MarkerOptions()
                            .position(new com.google.android.gms.maps.model.LatLng(currentLat, currentLng))
                            .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(
                                com.google.android.gms.maps.model.BitmapDescriptorFactory.HUE_ORANGE))
                            .anchor(0.5f, 0.5f)
                    );
                    updateMiniMap(true); // draw whatever route points are already stored
                } catch (Exception e) {
                    Log.w(TAG, "mini map init error: " + e.getMessage());
                }
            });

            // The MapView lifecycle is driven by hand: onCreate above, onResume here, onPause and
            // onDestroy in destroyMiniMap.
            miniMapView.onResume();
        } catch (Exception e) {
            Log.w(TAG, "mini map unavailable: " + e.getMessage());
            destroyMiniMap();
        }
    }

    private void updateMiniMap(boolean force) {
        // Needs both the map callback and an attached overlay; a non-forced call within 3000 ms of
        // the last redraw returns, e.g. a GPS update 1.2 s after a redraw is skipped and a later
        // one draws it.
        if (miniMap == null || miniView == null) return;
        long now = System.currentTimeMillis();
        if (!force && now - this.lastMiniMapUpdate < 3000) return;
        this.lastMiniMapUpdate = now;
        try {
            java.util.List<com.google.android.gms.maps.model.LatLng> coords =
                new java.util.ArrayList<>();

            // Last 500 points of the shared route buffer
            int from = Math.max(0, allRoutePoints.size() - 500);
            // E.g. with 3000 stored points the loop runs from index 2500.
            for (int i = from; i < allRoutePoints.size(); i++) {
                double[] pt = allRoutePoints.get(i);
                coords.add(new com.google.android.gms.maps.model.LatLng(pt[0], pt[1]));
            }

            // Route polyline
            if (coords.size() >= 2) {
                // A line needs two points; with fewer, any existing polyline is removed below.
                if (miniMapTrack == null) {
                    miniMapTrack = miniMap.addPolyline(
                        new com.google.android.gms.maps.model.PolylineOptions()
                            .addAll(coords)
                            .color(0xFF65A30D)
                            .width(8f)
                    );
                } else {
                    // The existing polyline gets its points replaced instead of a new one being
                    // added on every redraw.
                    miniMapTrack.setPoints(coords);
                }
            } else if (miniMapTrack != null) {
                miniMapTrack.remove();
                miniMapTrack = null;
            }

            // Car position + camera
            if (currentLat != 0 || currentLng != 0) {
                com.google.android.gms.maps.model.LatLng pos =
                    new com.google.android.gms.maps.model.LatLng(currentLat, currentLng);
                if (miniMapCar != null) miniMapCar.setPosition(pos);
                miniMap.moveCamera(
                    com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(pos, 15f));
            }
        } catch (Exception e) {
            Log.w(TAG, "mini map update error: " + e.getMessage());
        }
    }

    // ── Heartbeat ─────────────────────────────────────────────────────────────

    private void startHeartbeat() {
        // At most one heartbeat: a second start is a no-op until stopHeartbeat clears the field.
        if (heartbeatRunnable != null || handler == null) return;
        heartbeatRunnable = new Runnable() {
            public void run() {
                try {
                    // Re-acquire wakelock if it timed out or was released
                    if (wakeLock == null || !wakeLock.isHeld()) {
                        // releaseWakeLock releases only a held lock, so this pair replaces a
                        // timed-out lock with a fresh 12 h one.
                        releaseWakeLock();
                        acquireWakeLock();
                    }
                    // Re-post the notification
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification());
                    // Unthrottled write every 30 s, independent of incoming updates.
                    persistState();

                    // Restart GPS if it is not running and JS does not own it
                    if (!gpsActive && !jsForegroundActive) {
                        startLocationTracking();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "heartbeat error: " + e.getMessage());
                }
                // Reposts even after an error, so a failing step does not end the heartbeat;
                // stopHeartbeat removes the pending post.
                if (handler != null) handler.postDelayed(this, HEARTBEAT_MS);
            }
        };
        // The first beat fires 30 s after start, not immediately.
        handler.postDelayed(heartbeatRunnable, HEARTBEAT_MS);
    }

    private void stopHeartbeat() {
        if (heartbeatRunnable != null && handler != null) {
            handler.removeCallbacks(heartbeatRunnable);
        }
        heartbeatRunnable = null;
    }

    private void startRestTimer() {
        // Single-timer guard as in startHeartbeat; the first tick comes 5 s after start.
        if (restTickRunnable != null) return;
        restTickRunnable = new RestTickRunnable(this);
        handler.postDelayed(restTickRunnable, REST_TICK_MS);
    }

    private void stopRestTimer() {
        if (restTickRunnable != null) {
            handler.removeCallbacks(restTickRunnable);
            restTickRunnable = null;
        }
    }

    /** Adds wait time while the trip is resting and recomputes the fare every REST_TICK_MS. */
    static class RestTickRunnable implements Runnable {
        public RestTickRunnable(FloatingNavigationService floatingNavigationService) {
            service = floatingNavigationService;
        }

        static void runDeferredUpdates(RestTickRunnable tick) {
            tick.service.updateOverlayTexts();
            tick.service.throttledNotificationUpdate();
        }

        @Override
        public void run() {
            // Counts only while the native side owns the UI and status is "resting"; otherwise the
            // tick only reschedules. E.g. 120 resting ticks add 600000 ms, exactly the default
            // free wait.
            if (!service.jsForegroundActive && "resting".equals(service.currentStatus)) {
                    service.totalRestTimeMs += FloatingNavigationService.REST_TICK_MS;
                    service.recomputeFare();
                    service.updatedAt = System.currentTimeMillis();
                    service.syncState();
                    service.handler.post(new DispatchRunnable(this, 0));
                }
            // Reposts unconditionally; only stopRestTimer ends the cycle.
            service.handler.postDelayed(this, FloatingNavigationService.REST_TICK_MS);
        }

        final FloatingNavigationService service;
    }

    // Notification
    // Title  : trip in progress
    // Body   : distance + fare + speed
    // Tap    : returns to app  (no action buttons)
    // ────────────────────────────────────────────────────────────────────────

    private void createNotificationChannel() {
        // Channels exist only from API 26; IMPORTANCE_LOW shows the trip without sound, and the
        // badge is off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Trip Navigation", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Fare, distance and speed of the running trip");
            ch.setShowBadge(false);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    private Notification buildNotification() {
        // Tapping opens the app's launch activity, or an empty intent if none is found;
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later, and
        // FLAG_UPDATE_CURRENT refreshes the stored intent.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent contentPi = PendingIntent.getActivity(this, 0,
                launch != null ? launch : new Intent(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Line 1: distance · fare · speed
        String secondary = distFmt.format(currentDistance) + " km  •  "
                + fareFmt.format(Math.round(currentFare)) + " Ks  •  "
                + Math.round(currentSpeed) + " km/h";

        // Built fresh from the current values each time; ongoing so it cannot be swiped away and
        // silent so frequent re-posts make no sound. The body reads like "3.46 km  •  7,500 Ks  •
        // 13 km/h".
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentTitle("🚗  Trip in progress");
        builder.setContentText(secondary);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentIntent(contentPi);
        builder.setOngoing(true);
        builder.setSilent(true);

        return builder.build();
    }

    // ── Data sync + persistence ──────────────────────────────────────────────

    private void syncState() {
        // Copies all instance trip fields into the static mirrors and snapshot under one lock, so
        // readers never see old and new values mixed; the route list is copied so later appends do
        // not reach the snapshot.
        synchronized (sLock) {
            sDistance        = currentDistance;
            sFare            = currentFare;
            sSpeed           = currentSpeed;
            sLat             = currentLat;
            sLng             = currentLng;
            sTotalRestTimeMs = totalRestTimeMs;
            sRunning         = isStarted;
            sNativeState     = currentNativeState;

            // Update detailed snapshot
            sSnapshot.running          = isStarted;
            // The snapshot uses an empty string for a missing session id.
            sSnapshot.sessionId        = sessionId != null ? sessionId : "";
            sSnapshot.startedAt        = startedAt;
            sSnapshot.updatedAt        = updatedAt;
            sSnapshot.orderDataJson    = orderDataJson;
            sSnapshot.status           = currentStatus;
            sSnapshot.nativeState      = currentNativeState;
            sSnapshot.distance         = currentDistance;
            sSnapshot.fare             = currentFare;
            sSnapshot.speed            = currentSpeed;
            sSnapshot.lat              = currentLat;
            sSnapshot.lng              = currentLng;
            sSnapshot.totalRestTimeMs  = totalRestTimeMs;
            sSnapshot.routePoints      = new ArrayList<>(allRoutePoints);
        }
    }

    private void maybeAppendRoutePoint() {
        // Adds the current position as a route point unless it is 0,0 or within 5 m of the last
        // point; e.g. a JS update 3 m from the last point is skipped, one 8 m away is added, and
        // the oldest point goes once the list passes 3000.
        if (currentLat == 0 && currentLng == 0) return;
        if (!allRoutePoints.isEmpty()) {
            // Filter near-identical duplicates (< 5 m)
            double[] last = allRoutePoints.get(allRoutePoints.size() - 1);
            float[] res = new float[1];
            Location.distanceBetween(last[0], last[1], currentLat, currentLng, res);
            if (res[0] < 5f) return;
        }
        allRoutePoints.add(new double[]{currentLat, currentLng});
        if (allRoutePoints.size() > MAX_PERSISTED_POINTS) allRoutePoints.remove(0);
    }

    private void throttledNotificationUpdate() {
        // Two independent gates: a notification at most every 3 s and a write at most every 10 s;
        // calls every second give about one notification per three calls and one write per ten.
        long now = System.currentTimeMillis();
        if (now - lastNotifTime >= NOTIF_THROTTLE_MS) {
            lastNotifTime = now;
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification());
        }
        if (now - lastPersistTime >= PERSIST_THROTTLE_MS) {
            lastPersistTime = now;
            persistState();
        }
    }

    private void openApp() {
        // Same launch intent as the notification; FLAG_ACTIVITY_NEW_TASK is required to start an
        // activity from a service, and REORDER_TO_FRONT brings an existing instance forward
        // instead of stacking another.
        try {
            Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (i != null) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot open app", e);
        }
    }

    // ── Static trip snapshot ─────────────────────────────────────────────────

    public static class TripSnapshot {
        /**
         * Plain mutable holder; getTripSnapshot hands out field-by-field copies, so callers can
         * change theirs without touching the shared one.
         */
        public boolean running;
        public String sessionId = "";
        public long startedAt = 0;
        public long updatedAt = 0;
        public String orderDataJson = "{}";
        public String status = "active";
        public String nativeState = STATE_IDLE;
        public double distance = 0;
        public double fare = 0;
        public double speed = 0;
        public double lat = 0;
        public double lng = 0;
        public double totalRestTimeMs = 0;
        public List<double[]> routePoints = new ArrayList<>();
    }

    /**
     * Shared snapshot, rewritten by syncState and replaced with a default one by clearState, both
     * under sLock.
     */
    private static TripSnapshot sSnapshot = new TripSnapshot();

    // ── Restore state after OS service kill + restart ──────────────────────────

    /**
     * Called from onStartCommand when intent == null (OS killed + restarted the service).
     * Restores all trip fields from SharedPreferences so no distance/fare data is lost.
     * Returns true if there was a previously active trip to restore.
     */
    private boolean restoreState() {
        try {
            // isStarted is the marker: persistState always writes true and only
            // clearPersistedState removes it, so any saved trip is resumed.
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (!prefs.getBoolean("isStarted", false)) return false;

            // Defaults apply to missing keys; numbers were saved as floats by persistState and
            // widen back to double here.
            sessionId      = prefs.getString("sessionId", java.util.UUID.randomUUID().toString());
            startedAt      = prefs.getLong("startedAt", System.currentTimeMillis());
            updatedAt      = prefs.getLong("updatedAt", System.currentTimeMillis());
            orderDataJson  = prefs.getString("orderDataJson", "{}");
            currentDistance = prefs.getFloat("distance", 0f);
            currentFare    = prefs.getFloat("fare", 0f);
            currentSpeed   = prefs.getFloat("speed", 0f);
            currentLat     = prefs.getFloat("lat", 0f);
            currentLng     = prefs.getFloat("lng", 0f);
            baseFare          = prefs.getFloat("baseFare", 2000f);
            fareRate          = prefs.getFloat("fareRate", 1000f);
            demandValue       = prefs.getFloat("demandValue", 0f);
            totalRestTimeMs   = prefs.getFloat("totalRestTimeMs", 0f);
            waitFreeMs        = prefs.getFloat("waitFreeMs", 600_000f);
            waitChargePerMin  = prefs.getFloat("waitChargePerMin", 500f);
            currentStatus  = prefs.getString("status", "active");
            // Set before the route is read, so an unreadable route string still resumes the trip
            // with an empty or partial route.
            isStarted      = true;

            // Restore route points
            allRoutePoints.clear();
            // A parse error stops at the failing point and keeps the points read before it.
            try {
                JSONArray arr = new JSONArray(prefs.getString("routePoints", "[]"));
                for (int i = 0; i < arr.length(); i++) {
                    JSONArray pt = arr.getJSONArray(i);
                    allRoutePoints.add(new double[]{pt.getDouble(0), pt.getDouble(1)});
                }
            } catch (Exception ignored) {}
            return true;
        } catch (Exception e) {
            // Any other failure reports no trip, which makes onStartCommand call fullStop.
            Log.w(TAG, "restoreState error: " + e.getMessage());
            return false;
        }
    }

    /** Saves all current trip state to SharedPreferences for crash/restart recovery. */
    private void persistState() {
        try {
            // Writes the whole trip including every route point, up to 3000 [lat, lng] JSON pairs;
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

            JSONArray arr = new JSONArray();
            for (double[] pt : allRoutePoints) {
                JSONArray ptArr = new JSONArray();
                ptArr.put(pt[0]);
                ptArr.put(pt[1]);
                arr.put(ptArr);
            }

            prefs.edit()
                .putBoolean("isStarted", true)
                .putString("sessionId", sessionId != null ? sessionId : "")
                .putLong("startedAt", startedAt)
                .putLong("updatedAt", updatedAt)
                .putString("orderDataJson", orderDataJson)
                .putFloat("distance", (float) currentDistance)
                .putFloat("fare", (float) currentFare)
                .putFloat("speed", (float) currentSpeed)
                .putFloat("lat", (float) currentLat)
                .putFloat("lng", (float) currentLng)
                .putFloat("baseFare", (float) baseFare)
                .putFloat("fareRate", (float) fareRate)
                .putFloat("demandValue", (float) demandValue)
                .putFloat("totalRestTimeMs", (float) totalRestTimeMs)
                .putFloat("waitFreeMs", (float) waitFreeMs)
                .putFloat("waitChargePerMin", (float) waitChargePerMin)
                .putString("status", currentStatus)
                .putString("routePoints", arr.toString())
                .apply();
        } catch (Exception e) {
            Log.w(TAG, "persistState error: " + e.getMessage());
        }
    }

    private void clearPersistedState() {
        try {
            // Clears the whole file, removing the isStarted marker so a later sticky restart stops
            // instead of resuming.
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().clear().apply();
        } catch (Exception ignored) {}
    }

    /** Resets the static state readable without a service instance. */
    private void clearState() {
        // Instance fields are left as they are; only readers of the static methods see the reset.
        synchronized (sLock) {
            sRunning = false;
            sNativeState = STATE_STOPPED;
            sTrackCoords.clear();
            sSnapshot = new TripSnapshot();
        }
    }

    /** Full clean shutdown: stop GPS, cancel timers, remove overlay, clear all state. */
    private void fullStop() {
        // isStarted and the ownership flag go false first so a pending settings callback no longer
        // requests GPS; then GPS, timers and overlay stop before memory and preferences are
        // cleared, so nothing can write the trip back after the wipe.
        isStarted       = false;
        jsForegroundActive = false;
        setNativeState(STATE_STOPPED);
        stopLocationTracking();
        stopRestTimer();
        stopHeartbeat();
        removeOverlay();
        allRoutePoints.clear();
        clearState();
        clearPersistedState();
        releaseWakeLock();
        // Also clear the stored notification before we stop
        stopForeground(true);
        // stopSelf ends the service, which leads to onDestroy and its second round of cleanup on
        // already-stopped parts.
        stopSelf();
    }

    private void setForegroundActive(boolean active) {
        // Only a real change acts: handing over to JS stops native GPS and the overlay, and taking
        // back resumes them only during a trip, otherwise just the flag changes.
        if (jsForegroundActive == active) return;
        jsForegroundActive = active;
        if (active) {
            stopLocationTracking();
            removeOverlay();
        } else if (isStarted) {
            startLocationTracking();
            showOverlay();
        }
    }

    /** Stores the native GPS state and broadcasts it within the app via ACTION_LOCATION_STATE. */
    private void setNativeState(String state) {
        // Repeats are not broadcast, so many availability callbacks reporting tracking send one
        // broadcast; setPackage limits delivery to receivers in this app.
        if (state.equals(currentNativeState)) return;
        currentNativeState = state;
        synchronized (sLock) { sNativeState = state; }
        try {
            Intent intent = new Intent(ACTION_LOCATION_STATE);
            intent.setPackage(getPackageName());
            intent.putExtra(EXTRA_STATE, state);
            sendBroadcast(intent);
        } catch (Exception ignored) {}
    }

    // ── Wakelock management ──────────────────────────────────────────────────

    private void acquireWakeLock() {
        // At most one held lock per instance; one that timed out is replaced.
        if (wakeLock != null && wakeLock.isHeld()) return;
        // PARTIAL_WAKE_LOCK keeps the CPU running with the screen off; the 12 h timeout
        // (43,200,000 ms) releases it by itself, and the heartbeat then takes a new one.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "whiteheart:floatnav");
            wakeLock.acquire(12 * 60 * 60 * 1000L); // 12 hours max
        }
    }

    private void releaseWakeLock() {
        // A lock that timed out is no longer held, so it stays in the field for acquireWakeLock to
        // replace.
        if (wakeLock != null && wakeLock.isHeld()) {
            try { wakeLock.release(); } catch (Exception ignored) {}
            wakeLock = null;
        }
    }

    // ── Static readers ───────────────────────────────────────────────────────

    /** Returns the track points collected since the last call and clears them. */
    public static List<double[]> drainTrackCoords() {
        // Copy and clear happen under one lock, so each point is returned by exactly one drain
        // even while GPS appends.
        synchronized (sLock) {
            List<double[]> copy = new ArrayList<>(sTrackCoords);
            sTrackCoords.clear();
            return copy;
        }
    }

    /** Returns {distance, fare, speed, lat, lng, totalRestTimeMs} of the current trip. */
    public static double[] getStaticState() {
        // Index order matches the doc; distance is in km, speed in km/h and rest time in ms.
        synchronized (sLock) {
            return new double[]{sDistance, sFare, sSpeed, sLat, sLng, sTotalRestTimeMs};
        }
    }

    /**
     * Returns the GPS tracking state string set by FloatingNavigationService.
     * One of: STATE_STARTING / STATE_TRACKING / STATE_PERMISSION_DENIED / STATE_LOCATION_DISABLED / STATE_STOPPED / STATE_IDLE.
     * Also broadcast live via ACTION_LOCATION_STATE.
     */
    public static String getNativeState() {
        synchronized (sLock) { return sNativeState; }
    }

    /** Returns true while a trip is running in this process. */
    public static boolean isServiceRunning() {
        // Mirrors isStarted as of the last syncState or clearState, not whether Android still runs
        // the service.
        synchronized (sLock) { return sRunning; }
    }

    /** Returns a copy of the current trip snapshot. */
    public static TripSnapshot getTripSnapshot() {
        synchronized (sLock) {
            TripSnapshot snap = new TripSnapshot();
            snap.running        = sSnapshot.running;
            snap.sessionId      = sSnapshot.sessionId;
            snap.startedAt      = sSnapshot.startedAt;
            snap.updatedAt      = sSnapshot.updatedAt;
            snap.orderDataJson  = sSnapshot.orderDataJson;
            snap.status         = sSnapshot.status;
            snap.nativeState    = sSnapshot.nativeState;
            snap.distance       = sSnapshot.distance;
            snap.fare           = sSnapshot.fare;
            snap.speed          = sSnapshot.speed;
            snap.lat            = sSnapshot.lat;
            snap.lng            = sSnapshot.lng;
            snap.totalRestTimeMs = sSnapshot.totalRestTimeMs;
            // The route list is copied; the point arrays inside it are shared with the service.
            snap.routePoints    = new ArrayList<>(sSnapshot.routePoints);
            return snap;
        }
    }

    // ── Overlay permission ───────────────────────────────────────────────────

    /** Checks permission. */
    public static boolean canDrawOverlays(android.content.Context context) {
        // Lets callers check the permission showOverlay needs; without it a trip still runs with
        // GPS and the notification only.
        return Settings.canDrawOverlays(context);
    }

}
