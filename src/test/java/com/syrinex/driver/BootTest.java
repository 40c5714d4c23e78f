/*
 * Before each test, WorkManager is set up the way the app's startup provider does it. Each test
 * sends all three boot actions, then counts work tagged with ConnectionStartWorker's class name:
 * there is none while only a token is saved, and three succeed once a user id is saved too.
 */
package com.syrinex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The boot broadcasts reach BootReceiver, which has WorkManager run ConnectionStartWorker. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
    /**
     * Each bootAll sends all three actions, and with credentials saved each one leads to one work
     * item, which gives the expected count of three.
     */
    private static final String[] BOOT_ACTIONS = {Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON"};
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // What the manifest's provider does at process start: androidx.startup initializes WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.syrinex.driver.androidx-startup");
    }

    private List<WorkInfo> work() throws Exception {
        // The tag is the worker's class name, and get() blocks until the query finishes.
        return WorkManager.getInstance(app).getWorkInfosByTag(ConnectionStartWorker.class.getName()).get();
    }

    private void bootAll() {
        for (String action : BOOT_ACTIONS) app.sendBroadcast(new Intent(action));
        // Sending only queues the broadcasts, and idling the main looper delivers them.
        AppHarness.idle();
    }

    @Test
    public void bootRunsTheWorkerOnlyWithSavedCredentials() throws Exception {
        // Credentials go into the preferences file and under the keys the boot path reads.
        SharedPreferences prefs = app.getSharedPreferences("WhiteHeartPrefs", Context.MODE_PRIVATE);
        prefs.edit().putString("authToken", "token").commit();
        bootAll();
        // The short wait gives any wrongly enqueued work time to show up before the check that
        // none did.
        Thread.sleep(200);
        assertTrue(work().isEmpty());

        prefs.edit().putString("userId", "driver-1").commit();
        bootAll();
        long end = System.currentTimeMillis() + 10000;
        int succeeded = 0;
        // Polls for up to 10 seconds, idling the main looper every 50 ms and counting SUCCEEDED
        // work again from zero on each pass.
        while (succeeded < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            AppHarness.idle();
            succeeded = 0;
            for (WorkInfo info : work()) {
                if (info.getState() == WorkInfo.State.SUCCEEDED) succeeded++;
            }
        }
        assertEquals(3, succeeded);
        // Exactly three items also shows that the first bootAll, with only a token saved, added
        // nothing.
        assertEquals(3, work().size());
        // At SDK 35 the worker takes its Android 15 branch: the service waits for the app to open.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
