/*
 * Supplies React Native with the app's native code: the application hands out a single
 * ReactNativeHost, and that host's getPackages builds the three module packages.
 */
package com.syrinex.driver;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: its React Native host builds the app's three native module packages.
 */
public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            // A new list is built on each call, and a package left out here is not in the list the
            // host gets.
            List<ReactPackage> packages = new ArrayList<>();
            packages.add(new BackgroundConnectionPackage());
            packages.add(new VoicePlaybackPackage());
            packages.add(new FloatingNavigationPackage());
            return packages;
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }
}
