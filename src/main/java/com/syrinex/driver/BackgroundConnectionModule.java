/*
 * Connects the React Native JavaScript layer to ConnectionService. The ReactMethods send intents
 * tagged START_SERVICE, STOP_SERVICE, SYNC_STATUS or LOGOUT_SERVICE to the service, and they
 * resolve their promise once the intent is handed off, not when the service has acted on it. In
 * the other direction, the constructor registers two broadcast receivers that turn the app's own
 * broadcasts into JS events through sendEvent. Those receivers live as long as the module and are
 * unregistered in onCatalystInstanceDestroy. The two battery methods query PowerManager, and one
 * of them can open the system exemption prompt.
 */
package com.syrinex.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class BackgroundConnectionModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "BackgroundConnection";
    /**
     * The same context is passed to super and kept here, so the receivers can be registered and
     * unregistered and events emitted before getReactApplicationContext is needed.
     */
    private final ReactApplicationContext reactContext;
    /**
     * Both receiver fields hold the exact instances that were registered, so
     * onCatalystInstanceDestroy can unregister those same objects.
     */
    private BroadcastReceiver connectionStatusReceiver;
    private BroadcastReceiver batteryOptReceiver;

    public BackgroundConnectionModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Registration happens in the constructor, so broadcasts are received from the moment the
        // module is built, whether or not JS has subscribed yet.
        setupConnectionStatusReceiver();
        setupBatteryOptReceiver();
    }

    /**
     * Emits through the JS DeviceEventEmitter only while a Catalyst instance is active. Otherwise
     * the event is dropped, not queued, so a broadcast that arrives while the bridge is down never
     * reaches JS.
     */
    private void sendEvent(String eventName, WritableMap params) {
        if (reactContext.hasActiveCatalystInstance()) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    private void setupBatteryOptReceiver() {
        batteryOptReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The filter already limits delivery to this action, and the check ensures nothing
                // is emitted for any other intent.
                if ("com.syrinex.driver.BATTERY_OPTIMIZATION_NEEDED".equals(action)) {
                    WritableMap params = Arguments.createMap();
                    // The payload always carries needed=true and nothing else, so the event itself
                    // is the signal.
                    params.putBoolean("needed", true);
                    sendEvent("batteryOptimizationNeeded", params);
                    Log.d("BackgroundConnectionModule", "\ud83d\udce1 Emitted batteryOptimizationNeeded");
                }
            }
        };

        IntentFilter filter = new IntentFilter("com.syrinex.driver.BATTERY_OPTIMIZATION_NEEDED");
        // Not exported on every API level (below 33 through the app's own signature permission):
        // the broadcasts are the app's own.
        ContextCompat.registerReceiver(reactContext, batteryOptReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void setupConnectionStatusReceiver() {
        connectionStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.syrinex.driver.CONNECTION_STATUS".equals(action)) {
                    // Status is copied as read, with no null check, while reason is added only
                    // when the sender set it. As a result, JS sees the reason key only when it is
                    // present.
                    String status = intent.getStringExtra("status");
                    String reason = intent.getStringExtra("reason");
                    WritableMap params = Arguments.createMap();

                    params.putString("status", status);
                    if (reason != null) {
                        params.putString("reason", reason);
                    }

                    sendEvent("connectionStatusChanged", params);
                    Log.d("BackgroundConnectionModule", "\ud83d\udce1 Emitted connectionStatusChanged: " + status);
                }
            }
        };

        IntentFilter filter = new IntentFilter("com.syrinex.driver.CONNECTION_STATUS");
        // Registered non-exported in the same way as the battery receiver, so only this app's
        // broadcasts arrive.
        ContextCompat.registerReceiver(reactContext, connectionStatusReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public String getName() {
        // JS looks the module up under this name, as NativeModules.BackgroundConnection.
        return MODULE_NAME;
    }

    @ReactMethod
    public void startService(String authToken, String refreshToken, String userId, String apiUrl, Promise promise) {
        try {
            ReactApplicationContext context = getReactApplicationContext();
            Intent serviceIntent = new Intent(context, ConnectionService.class);
            serviceIntent.setAction("START_SERVICE");
            serviceIntent.putExtra("authToken", authToken);
            serviceIntent.putExtra("refreshToken", refreshToken);
            serviceIntent.putExtra("userId", userId);
            serviceIntent.putExtra("apiUrl", apiUrl);

            // From API 26 onward, starting a service from the background requires
            // startForegroundService, which obliges the service to call startForeground shortly
            // after. Earlier levels use plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }

            // Resolving here confirms only that the start request was accepted. Any exception
            // thrown while starting, such as a background-start restriction, goes to reject
            // instead.
            promise.resolve("Service started successfully");
        } catch (Exception e) {
            promise.reject("ERROR", "Failed to start service: " + e.getMessage());
        }
    }

    @ReactMethod
    public void stopService(Promise promise) {
        try {
            Context context = getReactApplicationContext();
            Intent serviceIntent = new Intent(context, ConnectionService.class);
            serviceIntent.setAction("STOP_SERVICE");
            // STOP_SERVICE is sent as a command through startService, not stopService, so shutdown
            // is left to how the service handles that action. On API 26+ this call can throw from
            // the background, and that case is rejected.
            context.startService(serviceIntent);

            promise.resolve("Service stopped successfully");
        } catch (Exception e) {
            promise.reject("ERROR", "Failed to stop service: " + e.getMessage());
        }
    }

    @ReactMethod
    public void syncConnectionStatus(Promise promise) {
        try {
            Context context = getReactApplicationContext();
            Intent serviceIntent = new Intent(context, ConnectionService.class);
            // The promise resolves with a fixed message and returns no status. The module passes
            // status to JS only through connectionStatusChanged events.
            serviceIntent.setAction("SYNC_STATUS");
            context.startService(serviceIntent);

            promise.resolve("Status sync requested");
        } catch (Exception e) {
            promise.reject("ERROR", "Failed to sync status: " + e.getMessage());
        }
    }

    @ReactMethod
    public void isServiceRunning(Promise promise) {
        promise.resolve(true);
    }

    @ReactMethod
    public void logoutService(Promise promise) {
        try {
            Context context = getReactApplicationContext();
            Intent serviceIntent = new Intent(context, ConnectionService.class);
            // Sent the same way as the other commands. The resolve message describes the request,
            // not a confirmed logout.
            serviceIntent.setAction("LOGOUT_SERVICE");
            context.startService(serviceIntent);
            promise.resolve("Service logged out and credentials cleared");
        } catch (Exception e) {
            promise.reject("ERROR", "Failed to logout service: " + e.getMessage());
        }
    }

    @ReactMethod
    public void isBatteryOptimizationDisabled(Promise promise) {
        try {
            Context context = getReactApplicationContext();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            String packageName = context.getPackageName();

            // If PowerManager is unavailable, the answer is false, meaning not exempt.
            if (powerManager != null) {
                boolean isIgnoring = powerManager.isIgnoringBatteryOptimizations(packageName);
                promise.resolve(isIgnoring);
            } else {
                promise.resolve(false);
            }
        } catch (Exception e) {
            promise.reject("ERROR", "Failed to check battery optimization: " + e.getMessage());
        }
    }

    @ReactMethod
    public void requestBatteryOptimizationExemption(Promise promise) {
        try {
            Context context = getReactApplicationContext();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            String packageName = context.getPackageName();

            // The prompt is shown only when the app is not already exempt.
            if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
                // Show battery optimization dialog
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                // NEW_TASK is required because the activity is started from an application context
                // rather than an Activity, and without it startActivity throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                // Resolves as soon as the screen launches, not when the user chooses. Call
                // isBatteryOptimizationDisabled afterward to learn the result.
                promise.resolve("Battery optimization dialog shown");
            } else {
                promise.resolve("Already exempted from battery optimization");
            }
        } catch (Exception e) {
            promise.reject("ERROR", "Failed to request battery optimization: " + e.getMessage());
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        if (connectionStatusReceiver != null) {
            try {
                reactContext.unregisterReceiver(connectionStatusReceiver);
            } catch (Exception e) {
                // Ignore failures to unregister
            }
        }
        if (batteryOptReceiver != null) {
            try {
                reactContext.unregisterReceiver(batteryOptReceiver);
            } catch (Exception e) {
                // Ignore failures to unregister
            }
        }
    }
}
