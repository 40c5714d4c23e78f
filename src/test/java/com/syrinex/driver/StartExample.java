package com.syrinex.driver;

import com.facebook.react.bridge.Promise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (README): launches MainActivity under Robolectric, then does the JS side's
 * part: looks up the three modules by name, calls three checks and prints their results and any
 * events. Run: mvn -B -ntp -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        AppHarness app = AppHarness.start();
        VoicePlaybackModule voice = app.module("VoicePlayback");
        BackgroundConnectionModule connection = app.module("BackgroundConnection");
        FloatingNavigationModule overlay = app.module("FloatingNavigation");
        System.out.println("Started " + app.activity.get().getClass().getSimpleName()
                + "; modules: " + voice.getName() + ", " + connection.getName() + ", " + overlay.getName());

        Promise notifications = new Promise();
        voice.hasNotificationPermission(notifications);
        Promise battery = new Promise();
        connection.isBatteryOptimizationDisabled(battery);
        Promise overlayPermission = new Promise();
        overlay.hasOverlayPermission(overlayPermission);
        AppHarness.idle();

        System.out.println("VoicePlayback.hasNotificationPermission: " + notifications);
        System.out.println("BackgroundConnection.isBatteryOptimizationDisabled: " + battery);
        System.out.println("FloatingNavigation.hasOverlayPermission: " + overlayPermission);
        System.out.println("Events: " + app.events.size());
        for (Object[] event : app.events) {
            System.out.println("  " + event[0] + " " + event[1]);
        }
    }
}
