// Stand-in for React Native's DevLoadingModule (React Native stand-in): the dev loading banner;
// hide(module) hides it.
package com.facebook.react.modules.devloading;

public class DevLoadingModule {
    public volatile String message;
    public volatile boolean showing;

    public static void hide(DevLoadingModule module) {
        module.showing = false;
    }
}
