/*
 * Reads the saved auth token and user id from the same preferences file ConnectionService uses
 * and, when both exist and the device runs below Android 15, sends ConnectionService a
 * START_SERVICE intent with no credential extras, so the service connects with what it has saved.
 * Missing credentials and Android 15+ both end in success; only a failed service start asks
 * WorkManager to retry.
 */
package com.syrinex.driver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Worker that starts ConnectionService when saved credentials exist.
 *
 * On Android 15+ the foreground service is not started from here;
 * it starts when the user opens the app.
 */
public class ConnectionStartWorker extends Worker {

    /**
     * These must match ConnectionService's KEY_AUTH_TOKEN, KEY_USER_ID and PREFS_NAME, or the
     * worker reads different entries than the service.
     */
    private static final String KEY_AUTH_TOKEN = "authToken";
    private static final String KEY_USER_ID = "userId";
    private static final String PREFS_NAME = "WhiteHeartPrefs";
    private static final String TAG = "ConnectionStartWorker";

    public ConnectionStartWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Log.d(TAG, "\uD83D\uDCF1 ConnectionStartWorker executing...");
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_AUTH_TOKEN, null);
        String userId = prefs.getString(KEY_USER_ID, null);

        // Only null is checked here; an empty token still starts the service, whose own check then
        // shows the login-required notification.
        if (token == null || userId == null) {
            Log.d(TAG, "\u2139\uFE0F User not logged in - not starting service");
            return Result.success();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            Log.d(TAG, "\u2139\uFE0F Android 15+ detected - skipping foreground service start from boot");
            Log.d(TAG, "\u2139\uFE0F ConnectionService will start when user opens the app");
            // Return success - this is expected behavior, not an error
            return Result.success();
        }

        Log.d(TAG, "\u2705 User is logged in - starting connection service...");

        try {
            Intent intent = new Intent(context, ConnectionService.class);
            // Same value as ConnectionService.ACTION_START; without extras the service takes its
            // saved-credentials branch.
            intent.setAction("START_SERVICE");

            // On API 26+ the service must be started this way, and it calls startForeground while
            // handling START_SERVICE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }

            Log.d(TAG, "\u2705 Connection service started successfully");
            return Result.success();
        } catch (Exception e) {
            Log.e(TAG, "\u274C Failed to start connection service", e);
            // Return retry if we failed - system will retry the work later
            return Result.retry();
        }
    }

}
