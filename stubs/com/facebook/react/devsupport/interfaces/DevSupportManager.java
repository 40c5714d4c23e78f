// Stand-in for React Native's dev support manager; here only its paused-in-debugger overlay command listener.
package com.facebook.react.devsupport.interfaces;

public interface DevSupportManager {
    // Told when the user asks to resume from the paused-in-debugger overlay.
    interface PausedInDebuggerOverlayCommandListener {
        void onResume();
    }
}
