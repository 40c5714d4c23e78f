/*
 * Links React Native and VoicePlaybackService in both directions. Each React method builds an
 * Intent from an action string and extras, starts the service with it, and resolves its promise
 * once the start call returns. The promise therefore only says the request was sent, not that the
 * service acted on it. In the other direction, a receiver registered in the constructor turns
 * VOICE_PLAYBACK broadcasts into VOICE_PLAYBACK_EVENT events for JavaScript, and it is
 * unregistered when the catalyst instance is destroyed.
 */
package com.syrinex.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class VoicePlaybackModule extends ReactContextBaseJavaModule {
    private static final String TAG = "VoicePlaybackModule";
    /**
     * JavaScript finds the module in NativeModules by this name, so renaming it breaks lookups on
     * the JS side.
     */
    private static final String MODULE_NAME = "VoicePlayback";

    /**
     * Used to start the service, to register and unregister the receiver, and to reach the JS
     * event emitter.
     */
    private final ReactApplicationContext reactContext;
    /**
     * Set once during construction. Teardown passes this same object to unregisterReceiver, which
     * matches receivers by identity.
     */
    private BroadcastReceiver playbackReceiver;

    public VoicePlaybackModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Registering in the constructor catches broadcasts as soon as the module exists, even
        // before JavaScript adds a listener. sendEvent decides later whether they can be
        // delivered.
        setupPlaybackReceiver();
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * Check if notification permission is granted (Android 13+)
     */
    @ReactMethod
    public void hasNotificationPermission(Promise promise) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // Resolves true only when the permission is granted. A denied permission and one
                // never requested both give false.
                boolean hasPermission = androidx.core.content.ContextCompat.checkSelfPermission(
                    reactContext,
                    android.Manifest.permission.POST_NOTIFICATIONS
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED;
                promise.resolve(hasPermission);
            } else {
                // Notifications permission is automatically granted on older versions
                promise.resolve(true);
            }
        } catch (Exception e) {
            // Every method here rejects with the code ERROR, so JavaScript can tell failures apart
            // only by the message text.
            promise.reject("ERROR", "Failed to check notification permission: " + e.getMessage());
        }
    }

    /**
     * Join a voice room to receive transmissions for a specific conversation
     */
    @ReactMethod
    public void joinVoiceRoom(String conversationId, String groupName, Promise promise) {
        try {
            Log.d(TAG, "\ud83d\udce2 Joining voice room: " + conversationId);

            // The explicit class targets the service directly. The action and extra keys are the
            // whole request, so they must match the names the service checks.
            Intent serviceIntent = new Intent(reactContext, VoicePlaybackService.class);
            serviceIntent.setAction("JOIN_VOICE_ROOM");
            serviceIntent.putExtra("conversationId", conversationId);
            serviceIntent.putExtra("groupName", groupName);

            // From API 26 a plain startService throws IllegalStateException while the app is in
            // the background. That exception reaches the catch and rejects the promise.
            reactContext.startService(serviceIntent);

            promise.resolve("Joined voice room: " + conversationId);
        } catch (Exception e) {
            Log.e(TAG, "Error joining voice room", e);
            promise.reject("ERROR", "Failed to join voice room: " + e.getMessage());
        }
    }

    /**
     * Leave a voice room
     */
    @ReactMethod
    public void leaveVoiceRoom(String conversationId, Promise promise) {
        try {
            Log.d(TAG, "\ud83d\udc4b Leaving voice room: " + conversationId);

            Intent serviceIntent = new Intent(reactContext, VoicePlaybackService.class);
            serviceIntent.setAction("LEAVE_VOICE_ROOM");
            // Only the id is sent, so the room to leave is chosen by id alone.
            serviceIntent.putExtra("conversationId", conversationId);

            reactContext.startService(serviceIntent);

            promise.resolve("Left voice room: " + conversationId);
        } catch (Exception e) {
            Log.e(TAG, "Error leaving voice room", e);
            promise.reject("ERROR", "Failed to leave voice room: " + e.getMessage());
        }
    }

    /**
     * Leave all voice rooms
     */
    @ReactMethod
    public void leaveAllVoiceRooms(Promise promise) {
        try {
            Log.d(TAG, "\ud83d\udc4b Leaving all voice rooms");

            Intent serviceIntent = new Intent(reactContext, VoicePlaybackService.class);
            // There are no extras, because the action by itself selects leaving every room.
            serviceIntent.setAction("LEAVE_ALL_VOICE_ROOMS");

            reactContext.startService(serviceIntent);

            promise.resolve("Left all voice rooms");
        } catch (Exception e) {
            Log.e(TAG, "Error leaving all voice rooms", e);
            promise.reject("ERROR", "Failed to leave all voice rooms: " + e.getMessage());
        }
    }

    /**
     * Play a voice transmission
     */
    @ReactMethod
    public void playVoiceTransmission(
        String conversationId,
        String audioUrl,
        String senderName,
        String senderId,
        String groupName,
        String transmissionId,
        double createdAtMs,
        double serverNowMs,
        Promise promise
    ) {
        try {
            Log.d(TAG, "\ud83c\udfb5 Playing voice transmission from " + senderName + " (FORCE_PLAY)");

            Intent serviceIntent = new Intent(reactContext, VoicePlaybackService.class);
            serviceIntent.setAction("PLAY_VOICE");
            serviceIntent.putExtra("conversationId", conversationId);
            serviceIntent.putExtra("audioUrl", audioUrl);
            serviceIntent.putExtra("senderName", senderName);
            serviceIntent.putExtra("senderId", senderId);
            serviceIntent.putExtra("groupName", groupName);
            serviceIntent.putExtra("transmissionId", transmissionId);
            // JavaScript numbers arrive as doubles, and the cast drops any fraction, so 1234.9
            // becomes 1234. Values outside the long range clamp to Long.MAX_VALUE or
            // Long.MIN_VALUE, and NaN becomes 0.
            serviceIntent.putExtra("createdAtMs", (long) createdAtMs);
            serviceIntent.putExtra("serverNowMs", (long) serverNowMs);
            // Mark this as a forced playback
            serviceIntent.putExtra("FORCE_PLAY", true);

            // Only playback goes through startForegroundService on API 26 and up. Join, leave and
            // stop always use plain startService.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // After this call the service must call startForeground within a few seconds, or
                // the system stops it with an error.
                reactContext.startForegroundService(serviceIntent);
            } else {
                reactContext.startService(serviceIntent);
            }

            promise.resolve("Playing voice transmission");
        } catch (Exception e) {
            Log.e(TAG, "Error playing voice transmission", e);
            promise.reject("ERROR", "Failed to play voice transmission: " + e.getMessage());
        }
    }

    /**
     * Stop current playback
     */
    @ReactMethod
    public void stopPlayback(Promise promise) {
        try {
            Log.d(TAG, "\ud83d\uded1 Stopping voice playback");

            Intent serviceIntent = new Intent(reactContext, VoicePlaybackService.class);
            serviceIntent.setAction("STOP_VOICE");

            reactContext.startService(serviceIntent);

            promise.resolve("Stopped voice playback");
        } catch (Exception e) {
            Log.e(TAG, "Error stopping playback", e);
            promise.reject("ERROR", "Failed to stop playback: " + e.getMessage());
        }
    }

    /**
     * Setup receiver for playback events from VoicePlaybackService
     */
    private void setupPlaybackReceiver() {
        // The anonymous receiver keeps a reference to this module for as long as it stays
        // registered.
        playbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter already limits actions, but this check keeps the handler from acting
                // on any other intent delivered to it.
                if ("com.syrinex.driver.VOICE_PLAYBACK".equals(intent.getAction())) {
                    // getStringExtra returns null for a missing extra, and that null goes into the
                    // event as it is.
                    String action = intent.getStringExtra("action");
                    String conversationId = intent.getStringExtra("conversationId");
                    String senderName = intent.getStringExtra("senderName");
                    String senderId = intent.getStringExtra("senderId");
                    String groupName = intent.getStringExtra("groupName");
                    String transmissionId = intent.getStringExtra("transmissionId");

                    WritableMap event = Arguments.createMap();
                    event.putString("action", action);
                    event.putString("conversationId", conversationId);
                    event.putString("senderName", senderName);
                    event.putString("senderId", senderId);
                    event.putString("groupName", groupName);
                    event.putString("transmissionId", transmissionId);

                    emitPlaybackEvent(event);
                }
            }
        };

        IntentFilter filter = new IntentFilter("com.syrinex.driver.VOICE_PLAYBACK");
        // Not exported on every API level: below 33 ContextCompat guards the receiver with the
        // app's own signature permission, so other apps cannot send it playback events.
        ContextCompat.registerReceiver(reactContext, playbackReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Emit playback event to React Native
     */
    private void emitPlaybackEvent(WritableMap event) {
        // Every playback broadcast uses this one event name, so JS listeners tell them apart by
        // the action field.
        sendEvent("VOICE_PLAYBACK_EVENT", event);
    }

    /**
     * Send event to React Native
     */
    private void sendEvent(String eventName, WritableMap params) {
        // Without an active catalyst instance there is no JavaScript side to receive the event, so
        // it is dropped, not queued.
        if (reactContext.hasActiveCatalystInstance()) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        if (playbackReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, so a repeated destroy would fail without the catch.
                reactContext.unregisterReceiver(playbackReceiver);
            } catch (Exception e) {
                // Receiver not registered
            }
        }
    }
}
