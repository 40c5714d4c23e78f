// Stand-in for React Native's UIManagerModule (React Native stand-in): owns the UIImplementation.
package com.facebook.react.uimanager;

public class UIManagerModule {
    private final UIImplementation uiImplementation = new UIImplementation();

    public UIImplementation getUIImplementation() {
        return uiImplementation;
    }
}
