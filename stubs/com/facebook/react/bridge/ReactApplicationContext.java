// Stand-in for React Native's ReactApplicationContext: the application's Context plus the bridge's current activity, listeners and JS event delivery.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class ReactApplicationContext extends ContextWrapper {
    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private final List<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArrayList<>();
    /** The JS side: each emitted event goes to every listener here, as (event name, data). */
    private final List<BiConsumer<String, Object>> jsEventListeners = new CopyOnWriteArrayList<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter = (eventName, data) -> {
        for (BiConsumer<String, Object> listener : jsEventListeners) {
            listener.accept(eventName, data);
        }
    };
    private volatile boolean catalystInstanceActive;
    private volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    public boolean hasActiveCatalystInstance() {
        return catalystInstanceActive;
    }

    /** Set by the host once the modules are built. */
    public void setCatalystInstanceActive(boolean active) {
        catalystInstanceActive = active;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        // Only the device event emitter is served, straight to the local listeners; React Native
        // returns a proxy for any registered JS module interface.
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return jsInterface.cast(eventEmitter);
        }
        throw new IllegalArgumentException("No JS module " + jsInterface.getName());
    }

    /** The JS side registers here to receive the events modules emit. */
    public void addJSEventListener(BiConsumer<String, Object> listener) {
        jsEventListeners.add(listener);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        // Unlike React Native, a listener added while the host is resumed is not called with
        // onHostResume at once.
        lifecycleEventListeners.add(listener);
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void onHostResume(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostDestroy();
        }
        currentActivity = new WeakReference<>(null);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
