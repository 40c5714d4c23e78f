// Stand-in for React Native's ReactNativeHost: builds the context and the native modules from the app's package list.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ReactNativeHost {
    private final Application application;
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private ReactApplicationContext reactContext;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    protected abstract List<ReactPackage> getPackages();

    /** Builds the context and every package's modules on first use; later calls return the same context. */
    public synchronized ReactApplicationContext getReactApplicationContext() {
        if (reactContext == null) {
            reactContext = new ReactApplicationContext(application);
            for (ReactPackage reactPackage : getPackages()) {
                for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                    modules.put(module.getName(), module);
                }
            }
            reactContext.setCatalystInstanceActive(true);
        }
        return reactContext;
    }

    /** The module registered under name (its getName()), or null. */
    public synchronized NativeModule getNativeModule(String name) {
        getReactApplicationContext();
        return modules.get(name);
    }
}
