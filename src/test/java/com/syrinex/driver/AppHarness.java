package com.syrinex.driver;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Starts the app under Robolectric as a launch would and plays the JS side: modules by name, events. */
public final class AppHarness {
    public final ActivityController<MainActivity> activity;
    public final ReactNativeHost host;
    public final ReactApplicationContext reactContext;
    /** Every event the modules emitted, as {name, data}, in order. */
    public final List<Object[]> events = new ArrayList<>();

    private AppHarness() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        host = ((MainApplication) activity.get().getApplication()).getReactNativeHost();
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

    /** The data of each event emitted under name, in order. */
    public List<Object> events(String name) {
        List<Object> out = new ArrayList<>();
        for (Object[] e : events) {
            if (e[0].equals(name)) out.add(e[1]);
        }
        return out;
    }
}
