/*
 * Gives React Native the voice playback module and no view managers. Each createNativeModules call
 * builds a new VoicePlaybackModule, and that module registers its own broadcast receiver in its
 * constructor.
 */
package com.syrinex.driver;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VoicePlaybackPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new VoicePlaybackModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Empty, because the package provides no native UI components.
        return Collections.emptyList();
    }
}
