/*
 * After a reboot, queues a one-time WorkManager job that runs ConnectionStartWorker, but only if
 * the app's preferences hold both an auth token and a user id. Otherwise it just logs.
 */
package com.syrinex.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

/**
 * Boot Receiver - Restarts connection service after device reboot
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BootReceiver";
    private static final String PREFS_NAME = "WhiteHeartPrefs";
    private static final String KEY_AUTH_TOKEN = "authToken";
    private static final String KEY_USER_ID = "userId";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        // Responds to normal boot, direct-boot locked boot and QUICKBOOT_POWERON, and ignores
        // every other action.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) ||
            Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action) ||
            "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            
            Log.d(TAG, "\ud83d\udcf1 Device boot completed - checking if user is logged in...");

            // Check if user is logged in
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String authToken = prefs.getString(KEY_AUTH_TOKEN, null);
            String userId = prefs.getString(KEY_USER_ID, null);

            // Both values must be present. An empty string still counts as logged in, because only
            // null is rejected.
            if (authToken != null && userId != null) {
                Log.d(TAG, "\u2705 User is logged in - scheduling connection service start...");

                try {
                    // The request sets no constraints, so the job runs whenever WorkManager
                    // schedules it.
                    WorkRequest workRequest = new OneTimeWorkRequest.Builder(ConnectionStartWorker.class)
                            .build();

                    WorkManager.getInstance(context).enqueue(workRequest);
                    Log.d(TAG, "\u2705 Connection service work scheduled");
                } catch (Exception e) {
                    Log.e(TAG, "\u274c Failed to schedule connection service", e);
                }
            } else {
                Log.d(TAG, "\u2139\ufe0f User not logged in - connection service not started");
            }
        }
    }
}
