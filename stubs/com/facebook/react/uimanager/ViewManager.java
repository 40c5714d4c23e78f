// Stand-in for React Native's ViewManager: the view managers a package may hand the host (none here make views).
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
