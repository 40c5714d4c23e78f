/*
 * Exercises the FloatingNavigationModule bridge methods while FloatingNavigationService runs under
 * AppHarness. setUp grants fine location, turns GPS on and allows overlays, so each test only
 * takes away what it wants to fail. fix feeds GPS fixes through the LocationManager shadow,
 * pillFare reads the pill's fare text from the window manager, gpsOn reports whether any location
 * listener is registered, and states lists floatingNavStateChanged events in order. The tests
 * cover the overlay permission flow, metered and persisted trip state, hide and show against stop,
 * the handing of GPS and pill between JS and native, and location states reported to JS.
 */
package com.syrinex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.syrinex.driver.AppHarness.map;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FloatingNavigationModuleTest {
    AppHarness app;
    FloatingNavigationModule nav;
    Application application;
    LocationManager lm;
    /**
     * Wall-clock time of the first fix; later fix times are offsets from it.
     */
    long t0;
    /**
     * Number of fixes sent so far, which sets each fix's time offset.
     */
    int fixes;

    /** The app started with location granted and on, overlays allowed. */
    @Before
    public void setUp() {
        app = AppHarness.start();
        nav = app.module("FloatingNavigation");
        application = app.application;
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lm = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        app.destroyServices();
    }

    /**
     * A GPS fix northM metres north of the origin, 10 s after the last one on both clocks: the
     * wall clock the service's guards read and the looper clock the location shadow throttles by.
     */
    void fix(double northM) {
        // Advances the looper 10 s first so the location shadow does not throttle the fix.
        AppHarness.idleFor(10_000);
        if (fixes == 0) t0 = System.currentTimeMillis();
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // At 111,195 m per degree of latitude, 100 m north adds about 0.000899 degrees.
        l.setLatitude(16.8 + northM / 111_195.0);
        l.setLongitude(96.15);
        l.setAccuracy(5f);
        // 5 m/s is reported as 18 km/h (5 × 3.6).
        l.setSpeed(5f);
        // Fix times are 10 s apart, e.g. the third fix is stamped t0 + 20,000.
        l.setTime(t0 + (fixes++) * 10_000L);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        // Lets the service handle the fix before the test reads any state.
        AppHarness.idle();
    }

    /** The pill's fare text, or null when no pill is in the window manager. */
    String pillFare() {
        // Returns the fare text of the first attached view holding mini_fare.
        for (View v : ((ShadowWindowManagerImpl) shadowOf(
                (android.view.WindowManager) application.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            TextView t = v.findViewById(R.id.mini_fare);
            if (t != null) return t.getText().toString();
        }
        return null;
    }

    boolean gpsOn() {
        // Any registered location listener counts as GPS on.
        return !shadowOf(lm).getLocationUpdateListeners().isEmpty();
    }

    List<Object> states() {
        List<Object> out = new ArrayList<>();
        for (Object e : app.events("floatingNavStateChanged")) out.add(((ReadableMap) e).getString("state"));
        return out;
    }

    /** The entries of the array under key (the bridge stand-in has no array readers). */
    static List<?> coords(Object map, String key) throws Exception {
        // Reads the private values map of the ReadableMap, then the values list of the array under
        // key; a missing key leaves arr null and the call throws.
        Field f = ReadableMap.class.getDeclaredField("values");
        f.setAccessible(true);
        Object arr = ((Map<?, ?>) f.get(map)).get(key);
        Field a = arr.getClass().getDeclaredField("values");
        a.setAccessible(true);
        return (List<?>) a.get(arr);
    }

    @Test
    public void overlayPermissionIsReadAndRequestedThroughActivityResult() {
        // Overlays are denied, so the request has to open the settings screen.
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(false, app.call(nav::hasOverlayPermission));
        // A bare Promise is used so the test can see it stays unsettled.
        Promise request = new Promise();
        nav.requestOverlayPermission(request);
        ShadowActivity.IntentForResult opened = shadowOf(app.activity.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.intent.getAction());
        assertEquals("package:com.syrinex.driver", opened.intent.getDataString());
        // Another request's result leaves it pending; the grant is read again, not the result code.
        app.reactContext.onActivityResult(app.activity.get(), 1, Activity.RESULT_OK, null);
        assertFalse(request.isSettled());
        ShadowSettings.setCanDrawOverlays(true);
        // The result is RESULT_CANCELED, yet the promise resolves true because the grant is read
        // again.
        shadowOf(app.activity.get()).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        assertEquals(true, request.getValue());
        // Granted already: resolves at once, no settings screen.
        assertEquals(true, app.call(nav::hasOverlayPermission));
        assertEquals(true, app.call(nav::requestOverlayPermission));
        assertNull(shadowOf(app.activity.get()).getNextStartedActivityForResult());
    }

    @Test
    public void overlayStateDrainsTrackCoordsAndPersistedStateHoldsTheTrip() throws Exception {
        // Base fare 1500 and a rate of 800 per km.
        app.call(p -> nav.startOverlay(map("sessionId", "s1", "orderData", "{\"id\":7}",
                "baseFare", 1500, "fareRate", 800), p));
        // Three fixes 50 m apart: the first only anchors, so two segments are metered.
        fix(0);
        fix(50);
        fix(100);
        float[] d = new float[1];
        // The expected distance is one 100 m distanceBetween, close enough to the two-segment sum
        // for a 1e-4 km tolerance.
        Location.distanceBetween(16.8, 96.15, 16.8 + 100 / 111_195.0, 96.15, d);
        ReadableMap state = (ReadableMap) app.call(nav::getOverlayState);
        assertEquals(d[0] / 1000.0, state.getDouble("distance"), 1e-4);
        // Fare is base plus km × rate: about 0.1 km gives 1500 + 80 = 1580.
        assertEquals(1500 + d[0] / 1000.0 * 800, state.getDouble("fare"), 0.1);
        assertEquals(18.0, state.getDouble("speed"), 1e-3);
        assertTrue(state.getBoolean("running"));
        assertEquals("tracking", state.getString("nativeState"));
        List<?> track = coords(state, "trackCoords");
        // Two coordinates, from the second and third fixes, because the anchoring first fix adds
        // none.
        assertEquals(2, track.size());
        assertEquals(16.8 + 100 / 111_195.0, ((ReadableMap) track.get(1)).getDouble("latitude"), 1e-9);
        // A second read finds no coordinates: getOverlayState drains them.
        assertEquals(0, coords(app.call(nav::getOverlayState), "trackCoords").size());

        // The persisted trip keeps its route points after the track coordinates were drained.
        ReadableMap trip = (ReadableMap) app.call(nav::getPersistedTripState);
        assertTrue(trip.getBoolean("running"));
        assertEquals("s1", trip.getString("sessionId"));
        assertEquals("{\"id\":7}", trip.getString("orderDataJson"));
        assertEquals("active", trip.getString("status"));
        assertEquals(state.getDouble("fare"), trip.getDouble("fare"), 1e-9);
        List<?> route = coords(trip, "routePoints");
        assertEquals(2, route.size());
        assertEquals(16.8 + 100 / 111_195.0, ((ReadableMap) route.get(1)).getDouble("latitude"), 1e-9);
    }

    @Test
    public void stopClearsTheTripWhileHideAndShowOnlyTogglePill() {
        // No fare settings are given, so the pill starts at "0 Ks".
        app.call(p -> nav.startOverlay(map("sessionId", "s2"), p));
        SharedPreferences prefs = application.getSharedPreferences("FloatingNavPrefs", 0);
        assertTrue(prefs.getBoolean("isStarted", false));
        assertEquals("0 Ks", pillFare());
        // Hiding removes only the pill; GPS and the service keep running.
        app.call(nav::hideOverlayPill);
        assertNull(pillFare());
        assertTrue(gpsOn());
        assertTrue(FloatingNavigationService.isServiceRunning());
        app.call(nav::showOverlayPill);
        assertEquals("0 Ks", pillFare());

        // Stop removes the pill and GPS and clears the whole preferences file.
        app.call(nav::stopOverlay);
        assertNull(pillFare());
        assertFalse(gpsOn());
        assertTrue(prefs.getAll().isEmpty());
        ReadableMap state = (ReadableMap) app.call(nav::getOverlayState);
        assertFalse(state.getBoolean("running"));
        assertEquals("stopped", state.getString("nativeState"));
        // After stop the persisted session id reads as an empty string.
        assertEquals("", ((ReadableMap) app.call(nav::getPersistedTripState)).getString("sessionId"));
    }

    @Test
    public void foregroundFlagAndHostPauseHandGpsAndPillOver() {
        // With foregroundActive, JS owns GPS, so native registers no listener and shows no pill.
        app.call(p -> nav.startOverlay(map("foregroundActive", true), p));
        assertFalse(gpsOn());
        assertNull(pillFare());
        app.call(p -> nav.setForegroundActive(false, p));
        assertTrue(gpsOn());
        assertEquals("0 Ks", pillFare());
        app.call(p -> nav.setForegroundActive(true, p));
        assertFalse(gpsOn());
        assertNull(pillFare());

        // Back within 1.5 s: JS keeps them.
        app.activity.pause();
        AppHarness.idleFor(1000);
        app.activity.resume();
        AppHarness.idleFor(1000);
        assertFalse(gpsOn());
        // Paused past 1.5 s: native takes over.
        app.activity.pause();
        // The handover fires at the 1.5 s mark: 1499 ms is still too early, 1501 ms is past it.
        AppHarness.idleFor(1499);
        assertFalse(gpsOn());
        AppHarness.idleFor(2);
        assertTrue(gpsOn());
        assertEquals("0 Ks", pillFare());

        // Destroy hands over at once.
        app.call(p -> nav.setForegroundActive(true, p));
        // Destroying the host activity hands GPS and the pill to native with no wait.
        app.activity.stop().destroy();
        AppHarness.idle();
        assertTrue(gpsOn());
        assertEquals("0 Ks", pillFare());
    }

    @Test
    public void locationStatesReachJs() {
        // With both location permissions denied, the service reports permission_denied right after
        // starting.
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        app.call(p -> nav.startOverlay(null, p));
        assertEquals(Arrays.asList("starting", "permission_denied"), states());
        assertEquals("permission_denied", ((ReadableMap) app.call(nav::getOverlayState)).getString("nativeState"));
        app.call(nav::stopOverlay);

        // Coarse location alone gets past the permission check, so the next failure is the
        // disabled GPS provider.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.events.clear();
        app.call(p -> nav.startOverlay(null, p));
        assertEquals(Arrays.asList("starting", "location_disabled"), states());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Each provider toggle is reported to JS as its own state, tracking and then
        // location_disabled again.
        AppHarness.idle();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AppHarness.idle();
        assertEquals(Arrays.asList("starting", "location_disabled", "tracking", "location_disabled"), states());
    }
}
