// Stand-in for React Native's listener told when the React context of an instance is ready.
package com.facebook.react;

import com.facebook.react.bridge.ReactApplicationContext;

public interface ReactInstanceEventListener {
    void onReactContextInitialized(ReactApplicationContext context);
}
