// Stand-in for React Native's paused-in-debugger overlay, kept headless: the message shown and the resume listener.
package com.facebook.react.devsupport;

import com.facebook.react.devsupport.interfaces.DevSupportManager;

public class PausedInDebuggerOverlayDialogManager {
    private String message;
    private DevSupportManager.PausedInDebuggerOverlayCommandListener listener;

    public boolean isShowing() {
        return message != null;
    }

    public String getMessage() {
        return message;
    }

    // The resume button: hides the overlay and tells the listener.
    public void resume() {
        DevSupportManager.PausedInDebuggerOverlayCommandListener current = listener;
        message = null;
        listener = null;
        if (current != null) {
            current.onResume();
        }
    }

    // Shows the overlay with the message; resume goes to the listener.
    public static void c(PausedInDebuggerOverlayDialogManager manager, String message,
                         DevSupportManager.PausedInDebuggerOverlayCommandListener listener) {
        manager.message = message;
        manager.listener = listener;
    }
}
