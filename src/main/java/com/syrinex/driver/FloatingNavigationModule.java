/*
 * Bridges JavaScript calls to FloatingNavigationService. Most calls either send action intents to
 * the service (start, attach, stop, hide, show) or call its static methods (update, state reads,
 * foreground flag). Except for the permission request, each call settles its Promise before
 * returning and rejects with ERR when an exception is thrown. The overlay-permission Promise is
 * kept in a field until onActivityResult resolves it. A receiver registered in the constructor
 * forwards location-state broadcasts to JS as floatingNavStateChanged events. Host lifecycle
 * callbacks release the service's foreground flag after a delay on pause, and clear it at once on
 * teardown.
 */
package com.syrinex.driver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;

/**
 * Registers itself as activity and lifecycle listener when constructed, so this instance receives
 * permission results and host pause, resume and destroy callbacks.
 */
public class FloatingNavigationModule extends ReactContextBaseJavaModule
        implements ActivityEventListener, LifecycleEventListener {

    private static final String TAG = "FloatingNavModule";
    /**
     * Matched in onActivityResult to tell the overlay-settings result apart from other results
     * delivered to the host activity.
     */
    private static final int OVERLAY_PERMISSION_REQUEST = 7001;

    private final ReactApplicationContext reactContext;
    /**
     * Only one pending request is held; a later request that opens the settings screen replaces
     * the stored Promise.
     */
    private Promise permissionPromise;
    private BroadcastReceiver locationStateReceiver;

    /**
     * Main-thread handler for the delayed release. The runnable is a single field instance so that
     * removeCallbacks cancels exactly the one posted by onHostPause.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable releaseOwnershipRunnable = () -> FloatingNavigationModule.releaseForegroundActive();

    /**
     * Listeners and the location receiver are set up here, so events flow as soon as the package
     * creates the module; onCatalystInstanceDestroy unregisters the receiver.
     */
    public FloatingNavigationModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
        reactContext.addActivityEventListener(this);
        reactContext.addLifecycleEventListener(this);
        setupLocationStateReceiver();
    }

    private static void clearForegroundActive() {
        FloatingNavigationService.applyForegroundActive(false);
    }

    /**
     * Static entry point used by releaseOwnershipRunnable; it sets the service's foreground flag
     * to false just as clearForegroundActive does.
     */
    public static void releaseForegroundActive() {
        clearForegroundActive();
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name in NativeModules.
        return "FloatingNavigation";
    }

    @ReactMethod
    public void hasOverlayPermission(Promise promise) {
        try {
            boolean granted = Settings.canDrawOverlays(getReactApplicationContext());
            promise.resolve(granted);
        } catch (Exception e) {
            promise.reject("ERR", e.getMessage());
        }
    }

    @ReactMethod
    public void requestOverlayPermission(Promise promise) {
        // An Activity is needed both to open the settings screen and to receive its result, so
        // without one the call fails at once with NO_ACTIVITY.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No current activity");
            return;
        }

        if (Settings.canDrawOverlays(activity)) {
            promise.resolve(true);
        } else {
            // Stored before launching so onActivityResult can resolve it, and cleared again if the
            // launch throws, so a later result cannot settle a Promise that was already rejected.
            this.permissionPromise = promise;
            try {
                // The package: URI opens the overlay setting for this app directly rather than the
                // list of all apps.
                Intent intent = new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName())
                );
                activity.startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST);
            } catch (Exception e) {
                this.permissionPromise = null;
                promise.reject("ERR", e.getMessage());
            }
        }
    }

    @ReactMethod
    public void startOverlay(ReadableMap config, Promise promise) {
        try {
            ReactApplicationContext context = getReactApplicationContext();
            Intent intent = new Intent(context, FloatingNavigationService.class);
            // The action string tells the service which command this is, and the config fields
            // travel with it as extras.
            intent.setAction("com.syrinex.driver.FLOAT_START");
            putExtras(intent, config);

            // From API 26, starting a service this way uses startForegroundService, which requires
            // the service to call startForeground soon after; older versions use plain
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            // Resolves once the start request is handed to the system, not when the overlay is
            // actually on screen.
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "startOverlay failed", e);
            promise.reject("ERR", e.getMessage());
        }
    }

    @ReactMethod
    public void attachOrStart(ReadableMap config, Promise promise) {
        try {
            ReactApplicationContext context = getReactApplicationContext();
            // Uses FLOAT_ATTACH when the service reports itself running, otherwise FLOAT_START.
            // The Promise resolves with that same flag: a running service gives attach and true, a
            // stopped one gives start and false.
            boolean alive = FloatingNavigationService.isServiceRunning();
            Intent intent = new Intent(context, FloatingNavigationService.class);
            intent.setAction(alive ? "com.syrinex.driver.FLOAT_ATTACH" : "com.syrinex.driver.FLOAT_START");
            putExtras(intent, config);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            promise.resolve(alive);
        } catch (Exception e) {
            Log.e(TAG, "attachOrStart failed", e);
            promise.reject("ERR", e.getMessage());
        }
    }

    @ReactMethod
    public void updateOverlay(ReadableMap config, Promise promise) {
        try {
            // This bare Intent only carries the extras. It is passed straight to the static
            // applyUpdate and never sent through the system, so no action or component is set.
            Intent intent = new Intent();
            putExtras(intent, config);
            FloatingNavigationService.applyUpdate(intent);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "updateOverlay failed", e);
            promise.reject("ERR", e.getMessage());
        }
    }

    @ReactMethod
    public void getPersistedTripState(Promise promise) {
        try {
            // Each snapshot field is copied into a JS map. Each route point is a two-element array
            // read as index 0 latitude and index 1 longitude.
            FloatingNavigationService.TripSnapshot snapshot = FloatingNavigationService.getTripSnapshot();
            WritableMap map = Arguments.createMap();
            map.putBoolean("running", snapshot.running);
            map.putString("sessionId", snapshot.sessionId);
            map.putDouble("startedAt", snapshot.startedAt);
            map.putDouble("updatedAt", snapshot.updatedAt);
            map.putString("orderDataJson", snapshot.orderDataJson);
            map.putString("status", snapshot.status);
            map.putString("nativeState", snapshot.nativeState);
            map.putDouble("distance", snapshot.distance);
            map.putDouble("fare", snapshot.fare);
            map.putDouble("speed", snapshot.speed);
            map.putDouble("lat", snapshot.lat);
            map.putDouble("lng", snapshot.lng);
            map.putDouble("totalRestTime", snapshot.totalRestTimeMs);
            WritableArray coords = Arguments.createArray();
            for (double[] pair : snapshot.routePoints) {
                WritableMap point = Arguments.createMap();
                point.putDouble("latitude", pair[0]);
                point.putDouble("longitude", pair[1]);
                coords.pushMap(point);
            }
            map.putArray("routePoints", coords);
            promise.resolve(map);
        } catch (Exception e) {
            Log.e(TAG, "getPersistedTripState failed", e);
            promise.reject("ERR", e.getMessage());
        }
    }

    @ReactMethod
    public void getOverlayState(Promise promise) {
        try {
            // The array is read by position: 0 distance, 1 fare, 2 speed, 3 lat, 4 lng, 5 total
            // rest time. This order must match the way getStaticState fills it.
            double[] state = FloatingNavigationService.getStaticState();
            WritableMap map = Arguments.createMap();
            map.putDouble("distance", state[0]);
            map.putDouble("fare", state[1]);
            map.putDouble("speed", state[2]);
            map.putDouble("lat", state[3]);
            map.putDouble("lng", state[4]);
            map.putDouble("totalRestTime", state[5]);
            map.putBoolean("running", FloatingNavigationService.isServiceRunning());
            map.putString("nativeState", FloatingNavigationService.getNativeState());

            // trackCoords is built from drainTrackCoords using the same latitude/longitude pair
            // layout as routePoints.
            List<double[]> coords = FloatingNavigationService.drainTrackCoords();
            WritableArray arr = Arguments.createArray();
            for (double[] c : coords) {
                WritableMap pt = Arguments.createMap();
                pt.putDouble("latitude", c[0]);
                pt.putDouble("longitude", c[1]);
                arr.pushMap(pt);
            }
            map.putArray("trackCoords", arr);
            promise.resolve(map);
        } catch (Exception e) {
            Log.e(TAG, "getOverlayState failed", e);
            promise.reject("ERR", e.getMessage());
        }
    }

    @ReactMethod
    public void stopOverlay(Promise promise) {
        try {
            Context context = getReactApplicationContext();
            Intent intent = new Intent(context, FloatingNavigationService.class);
            intent.setAction("com.syrinex.driver.FLOAT_STOP");
            // Stop, hide and show use plain startService, not startForegroundService, so they go
            // out as ordinary service commands on every API level.
            context.startService(intent);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "stopOverlay failed", e);
            promise.reject("ERR", e.getMessage());
        }
    }

    @ReactMethod
    public void hideOverlayPill(Promise promise) {
        try {
            Context context = getReactApplicationContext();
            Intent intent = new Intent(context, FloatingNavigationService.class);
            intent.setAction("com.syrinex.driver.FLOAT_HIDE");
            context.startService(intent);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "hideOverlayPill failed", e);
            promise.reject("ERR", e.getMessage());
        }
    }

    @ReactMethod
    public void showOverlayPill(Promise promise) {
        try {
            Context context = getReactApplicationContext();
            Intent intent = new Intent(context, FloatingNavigationService.class);
            intent.setAction("com.syrinex.driver.FLOAT_SHOW");
            context.startService(intent);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "showOverlayPill failed", e);
            promise.reject("ERR", e.getMessage());
        }
    }

    @ReactMethod
    public void setForegroundActive(boolean active, Promise promise) {
        try {
            // Sets the flag on the service directly, with no intent; the lifecycle callbacks below
            // also clear it.
            FloatingNavigationService.applyForegroundActive(active);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "setForegroundActive failed", e);
            promise.reject("ERR", e.getMessage());
        }
    }

    /**
     * Copies only keys present in the config, so an absent field leaves no extra on the intent,
     * and a null config adds nothing. Numbers are sent as doubles, text as strings, and
     * foregroundActive as a boolean. A present key whose value does not fit the getter makes it
     * throw, which the calling method turns into an ERR rejection.
     */
    private void putExtras(Intent intent, ReadableMap config) {
        if (config == null) return;
        if (config.hasKey("fare")) intent.putExtra("fare", config.getDouble("fare"));
        if (config.hasKey("distance")) intent.putExtra("distance", config.getDouble("distance"));
        if (config.hasKey("speed")) intent.putExtra("speed", config.getDouble("speed"));
        if (config.hasKey("status")) intent.putExtra("status", config.getString("status"));
        if (config.hasKey("pickup")) intent.putExtra("pickup", config.getString("pickup"));
        if (config.hasKey("destination")) intent.putExtra("destination", config.getString("destination"));
        if (config.hasKey("lat")) intent.putExtra("lat", config.getDouble("lat"));
        if (config.hasKey("lng")) intent.putExtra("lng", config.getDouble("lng"));
        if (config.hasKey("routePolyline")) intent.putExtra("routePolyline", config.getString("routePolyline"));
        if (config.hasKey("baseFare")) intent.putExtra("baseFare", config.getDouble("baseFare"));
        if (config.hasKey("fareRate")) intent.putExtra("fareRate", config.getDouble("fareRate"));
        if (config.hasKey("demandValue")) intent.putExtra("demandValue", config.getDouble("demandValue"));
        if (config.hasKey("totalRestTime")) intent.putExtra("totalRestTime", config.getDouble("totalRestTime"));
        if (config.hasKey("waitFreeMs")) intent.putExtra("waitFreeMs", config.getDouble("waitFreeMs"));
        if (config.hasKey("waitChargePerMin")) intent.putExtra("waitChargePerMin", config.getDouble("waitChargePerMin"));
        if (config.hasKey("sessionId")) intent.putExtra("sessionId", config.getString("sessionId"));
        if (config.hasKey("orderData")) intent.putExtra("orderData", config.getString("orderData"));
        if (config.hasKey("foregroundActive")) intent.putExtra("foregroundActive", config.getBoolean("foregroundActive"));
    }

    private void sendEvent(String eventName, WritableMap params) {
        // With no active bridge instance, for example during teardown, the event is dropped rather
        // than raising an error.
        if (reactContext.hasActiveCatalystInstance()) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    /**
     * Takes the module explicitly; the receiver below passes its enclosing instance.
     */
    public static void emitNavigationState(FloatingNavigationModule module, WritableMap params) {
        module.sendEvent("floatingNavStateChanged", params);
    }

    private void setupLocationStateReceiver() {
        locationStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action check filters out any other intent. A missing state extra arrives as
                // null and is forwarded unchanged.
                if ("com.syrinex.driver.FLOAT_LOCATION_STATE".equals(intent.getAction())) {
                    String state = intent.getStringExtra("state");
                    WritableMap params = Arguments.createMap();
                    params.putString("state", state);
                    FloatingNavigationModule.emitNavigationState(FloatingNavigationModule.this, params);
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.syrinex.driver.FLOAT_LOCATION_STATE");
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to this receiver.
        ContextCompat.registerReceiver(reactContext, locationStateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Needs both the matching request code and a pending Promise. resultCode is not consulted;
        // the grant is read back with canDrawOverlays.
        if (requestCode == OVERLAY_PERMISSION_REQUEST && permissionPromise != null) {
            boolean granted = Settings.canDrawOverlays(activity);
            permissionPromise.resolve(granted);
            // Cleared so that a repeated result for the same code cannot resolve it twice.
            permissionPromise = null;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {}

    @Override
    public void onHostResume() {
        // Resuming within the delay cancels the pending release, so a brief pause leaves the
        // foreground flag as it was.
        mainHandler.removeCallbacks(releaseOwnershipRunnable);
    }

    @Override
    public void onHostPause() {
        // Give up foreground ownership if the host stays paused for a moment
        mainHandler.removeCallbacks(releaseOwnershipRunnable);
        // With 1500 ms, a pause followed by a resume after 1 s keeps the flag, while staying
        // paused past 1.5 s runs releaseForegroundActive and clears it.
        mainHandler.postDelayed(releaseOwnershipRunnable, 1500);
    }

    @Override
    public void onHostDestroy() {
        // Cancels any pending delayed release and clears the flag at once instead of waiting out
        // the delay.
        mainHandler.removeCallbacks(releaseOwnershipRunnable);
        clearForegroundActive();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Cancels the pending release, clears the flag and unregisters the receiver. An exception
        // from unregistering, such as when the receiver is no longer registered, is swallowed so
        // teardown still finishes.
        super.onCatalystInstanceDestroy();
        mainHandler.removeCallbacks(releaseOwnershipRunnable);
        clearForegroundActive();
        if (locationStateReceiver != null) {
            try {
                reactContext.unregisterReceiver(locationStateReceiver);
            } catch (Exception ignored) {}
        }
    }
}
