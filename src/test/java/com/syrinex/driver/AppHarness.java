package com.syrinex.driver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Starts the app under Robolectric as a launch would and plays the JS side (modules by name,
 * events) and the system's (handing started services their intents).
 */
public final class AppHarness {
    public final ActivityController<MainActivity> activity;
    public final ReactNativeHost host;
    public final ReactApplicationContext reactContext;
    public final Application application;
    /** Every event the modules emitted, as {name, data}, in order. */
    public final List<Object[]> events = new ArrayList<>();
    /** The running service of each class deliver() started; a test may put or remove its own. */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Services deliver() does not run; their start intents go to kept, in order. */
    public final Set<Class<?>> keep = new HashSet<>();
    public final List<Intent> kept = new ArrayList<>();
    private int startId;

    private AppHarness() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        application = activity.get().getApplication();
        host = ((MainApplication) application).getReactNativeHost();
        reactContext = host.getReactApplicationContext();
        reactContext.addJSEventListener((name, data) -> events.add(new Object[] {name, data}));
    }

    /** Launches MainActivity (create, start, resume) in the app the manifest names. */
    public static AppHarness start() {
        return new AppHarness();
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        return (T) host.getNativeModule(name);
    }

    /** Runs what is queued on the main looper (broadcast deliveries, posted work). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on by ms, running what falls due. */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Does the system's part for each service start the app made: creates the service on its
     * first start and hands it the intent with a rising start id. A service that stopped itself
     * is destroyed before its next start (Android does it soon after; until then a test can see
     * what the stop itself did). Then idles the main looper.
     */
    public void deliver() {
        for (Intent i; (i = shadowOf(application).getNextStartedService()) != null; ) {
            Class<? extends Service> type;
            try {
                type = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (keep.contains(type)) {
                kept.add(i);
                continue;
            }
            ServiceController<? extends Service> s = services.get(type);
            if (s != null && shadowOf(s.get()).isStoppedBySelf()) {
                s.destroy();
                s = null;
            }
            if (s == null) services.put(type, s = Robolectric.buildService(type, i).create());
            s.withIntent(i).startCommand(0, ++startId);
        }
        idle();
    }

    /** The running (or self-stopped, not yet destroyed) service of this class. */
    public <T extends Service> T service(Class<T> type) {
        return type.cast(services.get(type).get());
    }

    /** Destroys every service deliver() left running (for @After). */
    public void destroyServices() {
        for (ServiceController<? extends Service> s : services.values()) s.destroy();
        services.clear();
    }

    /**
     * Runs until done holds, for at most timeoutMs of real time: each round moves the main
     * looper's clock on by stepMs, delivers service starts and sleeps sleepMs.
     */
    public boolean until(BooleanSupplier done, long timeoutMs, long stepMs, long sleepMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) return false;
            idleFor(stepMs);
            deliver();
            Thread.sleep(sleepMs);
        }
        return true;
    }

    /** Calls a module method taking a promise, delivers the starts it made, returns the resolved value. */
    public Object call(Consumer<Promise> method) {
        Promise p = new Promise();
        method.accept(p);
        deliver();
        assertTrue(p.toString(), p.isSettled() && !p.isRejected());
        return p.getValue();
    }

    /** A map of the given key-value pairs (String, Boolean or number values) as JS would pass it. */
    public static WritableMap map(Object... kv) {
        WritableMap m = new WritableMap();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof String) m.putString((String) kv[i], (String) kv[i + 1]);
            else if (kv[i + 1] instanceof Boolean) m.putBoolean((String) kv[i], (Boolean) kv[i + 1]);
            else m.putDouble((String) kv[i], ((Number) kv[i + 1]).doubleValue());
        }
        return m;
    }

    /** The data of each event emitted under name, in order. */
    public List<Object> events(String name) {
        List<Object> out = new ArrayList<>();
        for (Object[] e : events) {
            if (e[0].equals(name)) out.add(e[1]);
        }
        return out;
    }
}
