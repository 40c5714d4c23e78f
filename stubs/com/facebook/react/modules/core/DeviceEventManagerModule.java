// Stand-in for React Native's DeviceEventManagerModule: holds the JS interface device events are emitted through.
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {}

    /** Hands each event to the JS side's listeners (see ReactApplicationContext.getJSModule). */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
