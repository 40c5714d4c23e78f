/*
 * Adapts two EnabledUpdatesController callbacks to the Function1 interface, and the kind given
 * at construction decides which static method of the controller receives the argument.
 */
package expo.modules.updates;

import expo.modules.updates.launcher.Launcher;

import kotlin.jvm.functions.Function1;

public final class UpdatesCallbackAdapter implements Function1 {
    public final int kind;
    public final EnabledUpdatesController controller;
    public UpdatesCallbackAdapter(EnabledUpdatesController enabledUpdatesController, int kind) {
        this.kind = kind;
        this.controller = enabledUpdatesController;
    }

    @Override
    public final Object invoke(Object obj) {
        // Kind 0 expects an Exception and any other kind expects a Launcher; a mismatched argument
        // throws ClassCastException.
        switch (this.kind) {
            case 0:
                return EnabledUpdatesController.onLaunchFailed(this.controller, (Exception) obj);
            default:
                return EnabledUpdatesController.onLauncherReady(this.controller, (Launcher) obj);
        }
    }
}
