// Stand-in for React Native's paused-in-debugger overlay, kept headless: the resume button goes to the listener given with the message.
package com.facebook.react.devsupport;

import com.facebook.react.devsupport.interfaces.DevSupportManager;

public class PausedInDebuggerOverlayDialogManager {
    private DevSupportManager.PausedInDebuggerOverlayCommandListener listener;

    // The resume button: hides the overlay and tells the listener.
    public void resume() {
        DevSupportManager.PausedInDebuggerOverlayCommandListener current = listener;
        listener = null;
        if (current != null) {
            current.onResume();
        }
    }

    // Shows the overlay with the message; resume goes to the listener.
    public static void showPausedInDebuggerOverlay(PausedInDebuggerOverlayDialogManager manager, String message,
                                                   DevSupportManager.PausedInDebuggerOverlayCommandListener listener) {
        manager.listener = listener;
    }
}
