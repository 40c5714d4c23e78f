/*
 * Launches the app through AppHarness and checks three things: the three native modules are
 * registered by name, a connection status broadcast within the app reaches JS as a
 * connectionStatusChanged event, and VoicePlayback's notification permission check resolves with
 * the current grant.
 */
package com.syrinex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startRegistersTheThreeModulesWithLiveReceivers() {
        AppHarness app = AppHarness.start();
        assertTrue(app.module("BackgroundConnection") instanceof BackgroundConnectionModule);
        assertTrue(app.module("VoicePlayback") instanceof VoicePlaybackModule);
        assertTrue(app.module("FloatingNavigation") instanceof FloatingNavigationModule);

        // setPackage limits the broadcast to this app's package, where the receivers registered at
        // start pick it up.
        app.reactContext.sendBroadcast(new Intent("com.syrinex.driver.CONNECTION_STATUS")
                .setPackage(app.reactContext.getPackageName())
                .putExtra("status", "connected"));
        // Broadcasts are delivered on the main looper, so it is idled before the events are read.
        AppHarness.idle();

        List<Object> events = app.events("connectionStatusChanged");
        assertEquals(1, events.size());
        ReadableMap params = (ReadableMap) events.get(0);
        assertEquals("connected", params.getString("status"));
        // No reason extra was sent, so the event map must not carry a reason key.
        assertTrue(!params.hasKey("reason"));
    }

    @Test
    public void hasNotificationPermissionFollowsTheGrant() {
        AppHarness app = AppHarness.start();
        VoicePlaybackModule voice = app.module("VoicePlayback");
        Application application = (Application) app.reactContext.getApplicationContext();

        // The permission is switched on the application shadow, and the promise is read right
        // after the call without idling, so resolution happens during the call.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Promise granted = new Promise();
        voice.hasNotificationPermission(granted);
        assertEquals(true, granted.getValue());

        shadowOf(application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Promise denied = new Promise();
        voice.hasNotificationPermission(denied);
        assertEquals(false, denied.getValue());
    }
}
