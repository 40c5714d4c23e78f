/*
 * Tests FloatingNavigationService through its static readers (getStaticState, getNativeState,
 * getTripSnapshot, drainTrackCoords, isServiceRunning) and the pill views, starting it through the
 * module. The package is instrumented so the service's wall clock is the looper clock, which lets
 * advance move both its posted ticks and the times its guards compare; fix stamps fix times from
 * uptimeMillis to match. lat turns metres north into latitude and metres measures expected
 * distances with the platform's distanceBetween, so assertions match what the service itself sums.
 * In getStaticState, the tests read index 0 as distance in km, 1 as fare, 2 as speed and 5 as
 * total rest time in ms.
 */
package com.syrinex.driver;

import static com.syrinex.driver.AppHarness.map;
import static com.syrinex.driver.FloatingNavigationService.STATE_TRACKING;
import static com.syrinex.driver.FloatingNavigationService.drainTrackCoords;
import static com.syrinex.driver.FloatingNavigationService.getNativeState;
import static com.syrinex.driver.FloatingNavigationService.getStaticState;
import static com.syrinex.driver.FloatingNavigationService.getTripSnapshot;
import static com.syrinex.driver.FloatingNavigationService.isServiceRunning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.app.Service;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Instrumented, the app's System.currentTimeMillis() is the looper clock (uptimeMillis). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.syrinex.driver")
public class FloatingNavigationServiceTest {
    /**
     * The origin every fix is measured north from.
     */
    private static final double LAT0 = 16.80, LNG0 = 96.15;

    private AppHarness app;
    private FloatingNavigationModule module;
    private Application application;
    private LocationManager lm;

    @Before
    public void setUp() {
        app = AppHarness.start();
        module = app.module("FloatingNavigation");
        application = app.application;
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lm = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() {
        app.destroyServices();
    }

    /**
     * Asserts startOverlay resolves true and returns the running service instance.
     */
    private FloatingNavigationService start(Object... config) {
        assertEquals(true, app.call(p -> module.startOverlay(map(config), p)));
        return app.service(FloatingNavigationService.class);
    }

    private static void advance(long ms) {
        AppHarness.idleFor(ms);
    }

    private static double lat(double metresNorth) {
        // 110,670 m per degree of latitude, e.g. 50 m north adds about 0.000452 degrees.
        return LAT0 + metresNorth / 110_670.0;
    }

    private static double metres(double fromNorth, double toNorth) {
        float[] r = new float[1];
        // Measures along the same longitude, giving the exact segment length the service should
        // add.
        Location.distanceBetween(lat(fromNorth), LNG0, lat(toNorth), LNG0, r);
        return r[0];
    }

    private void fix(double metresNorth) {
        // Default fix: 5 m accuracy, fresh, 10 s after the last one.
        fix(metresNorth, 5f, 0, 10_000);
    }

    /** A GPS fix metres north of the origin, ageMs old, after waiting afterMs. */
    private void fix(double metresNorth, float accuracy, long ageMs, long afterMs) {
        // Waits before the fix, so a small afterMs makes a fast jump and a large ageMs makes a
        // stale fix.
        advance(afterMs);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat(metresNorth));
        l.setLongitude(LNG0);
        l.setAccuracy(accuracy);
        l.setSpeed(5f);
        // The fix time is now minus ageMs, e.g. ageMs 31,000 makes it 31 s old.
        l.setTime(SystemClock.uptimeMillis() - ageMs);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        AppHarness.idle();
    }

    private List<View> pills() {
        // Collects every attached view holding mini_fare, so the size shows how many pills are
        // showing.
        ShadowWindowManagerImpl wm = Shadow.extract(application.getSystemService(Context.WINDOW_SERVICE));
        List<View> out = new ArrayList<>();
        for (View v : wm.getViews()) if (v.findViewById(R.id.mini_fare) != null) out.add(v);
        return out;
    }

    private static String text(View pill, int id) {
        return ((TextView) pill.findViewById(id)).getText().toString();
    }

    private static double distance() {
        return getStaticState()[0];
    }

    @Test
    public void startOverlayThenThreeFixesMeterDistanceAndFareOnPillAndInState() {
        start("sessionId", "trip-1", "baseFare", 2000, "fareRate", 1000);
        assertEquals(1, pills().size());
        View pill = pills().get(0);
        assertEquals("0 Ks", text(pill, R.id.mini_fare));
        assertEquals(STATE_TRACKING, getNativeState());

        fix(0);
        fix(50);
        fix(100);
        // Sum of the two metered segments in km; the first fix only anchors.
        double km = (metres(0, 50) + metres(50, 100)) / 1000.0;
        double fare = 2000 + km * 1000;
        // 2000 + 0.1 km × 1000 = 2100, shown with a thousands separator.
        assertEquals("2,100 Ks", text(pill, R.id.mini_fare));
        assertEquals("0.10 km", text(pill, R.id.mini_distance));
        assertEquals("18 km/h", text(pill, R.id.mini_speed));
        NotificationManager nm = application.getSystemService(NotificationManager.class);
        // Notification 2002 joins distance, fare and speed into one line of text.
        assertEquals("0.10 km  •  2,100 Ks  •  18 km/h",
                shadowOf(nm).getNotification(2002).extras.getString(Notification.EXTRA_TEXT));

        ReadableMap m = (ReadableMap) app.call(module::getOverlayState);
        assertEquals(km, m.getDouble("distance"), 1e-6);
        assertEquals(fare, m.getDouble("fare"), 1e-3);
        assertEquals(true, m.getBoolean("running"));
        // Two "latitude" entries in the state's text mean two track coordinates.
        assertEquals(2, m.toString().split("latitude").length - 1);
    }

    private void update(Object... config) {
        // Updates go straight to the module with an unchecked promise, then idle so the service
        // applies them.
        module.updateOverlay(map(config), new Promise());
        AppHarness.idle();
    }

    private int gpsRequests() {
        // The number of GPS update requests currently registered.
        return shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size();
    }

    @Test
    public void heartbeatRestartsGpsOnceLocationIsAllowed() {
        // Denied before the start, so the service reports permission_denied while still showing
        // the pill.
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        assertEquals(FloatingNavigationService.STATE_PERMISSION_DENIED, getNativeState());
        assertEquals(1, pills().size());

        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Advancing 30 s lets the heartbeat see the grant and register exactly one GPS request.
        advance(30_000);
        assertEquals(1, gpsRequests());
        assertEquals(STATE_TRACKING, getNativeState());
    }

    @Test
    public void attachOrStartStartsFirstThenAttachesAndHandsGpsAndPillToJs() {
        // With no service running, attachOrStart sends ACTION_START; deliver runs that start.
        module.attachOrStart(map("sessionId", "trip-2"), new Promise());
        assertEquals(FloatingNavigationService.ACTION_START, shadowOf(application).peekNextStartedService().getAction());
        app.deliver();
        assertEquals(1, pills().size());
        assertEquals(1, gpsRequests());

        Promise attached = new Promise();
        // With the service running, attachOrStart sends ACTION_ATTACH and resolves true;
        // foregroundActive hands GPS and pill to JS while the trip is kept.
        module.attachOrStart(map("foregroundActive", true), attached);
        assertEquals(true, attached.getValue());
        assertEquals(FloatingNavigationService.ACTION_ATTACH, shadowOf(application).peekNextStartedService().getAction());
        app.deliver();
        assertEquals(0, pills().size());
        assertEquals(0, gpsRequests());
        assertEquals("trip-2", getTripSnapshot().sessionId);

        // JS takes GPS back while the settings check of the native start is pending: no updates.
        FloatingNavigationService s = app.service(FloatingNavigationService.class);
        for (boolean js : new boolean[] {false, true}) {
            s.onStartCommand(new Intent(FloatingNavigationService.ACTION_ATTACH).putExtra("foregroundActive", js), 0, 9);
        }
        AppHarness.idle();
        assertEquals(0, gpsRequests());
        // A second start that hands GPS to native takes the pill and GPS back.
        start("foregroundActive", false);
        assertEquals(1, pills().size());
        assertEquals(1, gpsRequests());
    }

    @Test
    public void updatesApplyOnlyPresentExtrasAddRoutePointsPersistAndRedraw() {
        // The trip starts at 2.5 km and 4000.
        start("distance", 2.5, "fare", 4000);
        View pill = pills().get(0);
        SharedPreferences prefs = application.getSharedPreferences("FloatingNavPrefs", Context.MODE_PRIVATE);

        // Distance is not in this update, so it keeps showing 2.50 km; the position adds the first
        // route point.
        update("fare", 4500, "lat", lat(0), "lng", LNG0, "status", "arrived");
        assertEquals("4,500 Ks", text(pill, R.id.mini_fare));
        assertEquals("2.50 km", text(pill, R.id.mini_distance));
        assertEquals(1, getTripSnapshot().routePoints.size());
        // A status change is persisted at once.
        assertEquals("arrived", prefs.getString("status", null));
        assertEquals(4500f, prefs.getFloat("fare", 0), 0);

        // Points under 5 m from the last are not added; other updates persist at most every 10 s.
        update("lat", lat(3), "fare", 4600);
        update("lat", lat(10));
        assertEquals(2, getTripSnapshot().routePoints.size());
        assertEquals(4500f, prefs.getFloat("fare", 0), 0);

        // ACTION_UPDATE through the service intent persists at once.
        application.startService(new Intent(application, FloatingNavigationService.class)
                .setAction(FloatingNavigationService.ACTION_UPDATE).putExtra("speed", 36.0));
        app.deliver();
        assertEquals("36 km/h", text(pill, R.id.mini_speed));
        assertEquals(36f, prefs.getFloat("speed", 0), 0);
    }

    @Test
    public void gpsGuardsDropStaleInaccurateJitterOutlierAndJumpFixes() {
        start();
        fix(0);
        // Stale is more than 30 s old here: 31,000 ms of age.
        fix(200, 5f, 31_000, 10_000);   // stale: ignored, not even the anchor
        fix(50, 150f, 0, 10_000);       // inaccurate: not added, anchor kept
        assertEquals(0, distance(), 0);
        // Metered from 0, since the inaccurate fix left the anchor there.
        fix(51);
        double expected = metres(0, 51);
        assertEquals(expected / 1000, distance(), 1e-9);
        fix(53);                        // jitter under 3 m: not added, but re-anchors
        fix(103);
        expected += metres(53, 103);
        assertEquals(expected / 1000, distance(), 1e-9);
        fix(703);                       // 600 m: outlier, re-anchors
        fix(753);
        expected += metres(703, 753);
        assertEquals(expected / 1000, distance(), 1e-9);
        // 100 m in 1 s is 360 km/h, dropped as a jump.
        fix(853, 5f, 0, 1_000);         // 100 m in 1 s: a jump, re-anchors
        fix(903);
        expected += metres(853, 903);
        assertEquals(expected / 1000, distance(), 1e-9);
        // Default fare is 2000 plus 1000 per km, so the distance part equals the metres total.
        assertEquals(2000 + expected, getStaticState()[1], 1e-6);
        // Four coordinates, one each from the 51, 103, 753 and 903 m fixes.
        assertEquals(4, drainTrackCoords().size());

        update("status", "resting");
        fix(1000);                      // not "active": position and speed only
        assertEquals(expected / 1000, distance(), 1e-9);
        // Index 2 is the speed, 0 here because the resting fix did not set it.
        assertEquals(0, getStaticState()[2], 0);
    }

    @Test
    public void restingAccruesFiveSecondsATickAndBillsWholeMinutesPastTheFreeWait() {
        // 655,000 ms is 10 min 55 s of rest already taken.
        start("baseFare", 2000, "fareRate", 1000, "demandValue", 300, "distance", 1.0,
                "totalRestTime", 655_000);
        View pill = pills().get(0);
        update("status", "resting");
        // One 5 s tick brings rest to 660,000 ms, exactly 11 minutes.
        advance(5_000);
        assertEquals(660_000, getStaticState()[5], 0);
        // 11 whole minutes, 10 free: 2000 + 1 km x 1000 + 300 + 1 x 500.
        assertEquals("3,800 Ks", text(pill, R.id.mini_fare));
        advance(5_000);
        // The next tick makes 665,000 ms, still 11 whole minutes, so the fare stays 3800.
        assertEquals(3800, getStaticState()[1], 0);

        // Once active again, rest no longer accrues: it stays at 665,000 after another tick.
        update("status", "active");
        advance(5_000);
        assertEquals(665_000, getStaticState()[5], 0);
    }

    @Test
    public void stickyRestartRestoresThePersistedTrip() {
        // An update intent with no trip saves nothing and stops the service it started.
        FloatingNavigationService early = Robolectric.buildService(FloatingNavigationService.class).create().get();
        early.onStartCommand(new Intent(application, FloatingNavigationService.class)
                .setAction(FloatingNavigationService.ACTION_UPDATE).putExtra("fare", 100.0), 0, 1);
        assertTrue(shadowOf(early).isStoppedBySelf());
        // With nothing saved, the restart stops itself.
        FloatingNavigationService empty = Robolectric.buildService(FloatingNavigationService.class).create().get();
        // A null intent is what a sticky restart delivers; with no saved trip the service stops
        // itself.
        empty.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(empty).isStoppedBySelf());

        // Starts a trip, saves it, then destroys the service outside the harness.
        start("sessionId", "trip-9", "distance", 3.5, "fare", 5500, "status", "resting");
        app.services.remove(FloatingNavigationService.class).destroy();
        assertFalse(isServiceRunning());

        // The restarted service is put back into the harness so tearDown destroys it.
        ServiceController<FloatingNavigationService> svc = Robolectric.buildService(FloatingNavigationService.class).create();
        app.services.put(FloatingNavigationService.class, svc);
        // The restart returns START_STICKY and rebuilds the saved trip from preferences.
        assertEquals(Service.START_STICKY, svc.get().onStartCommand(null, 0, 1));
        AppHarness.idle();
        FloatingNavigationService.TripSnapshot snap = getTripSnapshot();
        assertTrue(snap.running);
        assertEquals("trip-9", snap.sessionId);
        assertEquals(3.5, snap.distance, 1e-6);
        assertEquals("5,500 Ks", text(pills().get(0), R.id.mini_fare));
        assertEquals(1, gpsRequests());
        // Rest was saved as resting with no prior rest time, so one tick gives 5,000 ms.
        advance(5_000);
        assertEquals(5_000, getStaticState()[5], 0);
    }

    @Test
    public void pillDragsOpensTheAppAndCloses() {
        start();
        View pill = pills().get(0);
        // A drag moves the finger 120 px right and 50 px down, ending the pill at 160,250.
        pill.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pill.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 220, 150, 0));
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) pill.getLayoutParams();
        assertEquals(160, lp.x);
        assertEquals(250, lp.y);

        // The open button starts MainActivity with FLAG_ACTIVITY_NEW_TASK, which Android requires
        // when starting an activity from outside an activity.
        pill.findViewById(R.id.btn_open_app).performClick();
        Intent open = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The close button removes the pill window.
        pill.findViewById(R.id.btn_close_mini).performClick();
        assertEquals(0, pills().size());
    }

    @Test
    public void miniMapDrawsTheRouteAndMovesTheCar() throws Exception {
        FloatingNavigationService s = start();
        ViewGroup container = pills().get(0).findViewById(R.id.mini_map_container);
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) container.getChildAt(0)).getMapAsync(m -> map[0] = m);

        fix(0);
        fix(50);
        fix(100);
        LatLng last = new LatLng(lat(100), LNG0);
        // The track polyline holds the last two fixes and the car marker sits on the newest.
        assertEquals(List.of(new LatLng(lat(50), LNG0), last), ((Polyline) field(s, "miniMapTrack")).getPoints());
        assertEquals(last, ((Marker) field(s, "miniMapCar")).getPosition());
        // The camera is centred on the newest fix.
        assertEquals(last, map[0].getCameraPosition().target);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }
}
