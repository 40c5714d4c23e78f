// Stand-in for React Native's instance manager: keeps the current React context and tells listeners when one is ready.
package com.facebook.react;

import com.facebook.react.bridge.ReactApplicationContext;

public class ReactInstanceManager {
    private volatile ReactApplicationContext currentContext;

    public ReactApplicationContext getCurrentReactContext() {
        return currentContext;
    }

    // The context becomes the manager's current one and each listener is told of it.
    public static void setupReactContext(ReactInstanceManager manager, ReactInstanceEventListener[] listeners,
                                         ReactApplicationContext context) {
        manager.currentContext = context;
        if (listeners == null) {
            return;
        }
        for (ReactInstanceEventListener listener : listeners) {
            listener.onReactContextInitialized(context);
        }
    }
}
