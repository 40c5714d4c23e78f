/*
 * Controls startup when updates are enabled: it ends when the launcher has picked the update to
 * run, or when launching failed, whose error is kept.
 */
package expo.modules.updates;

import expo.modules.updates.launcher.Launcher;

import kotlin.Unit;

public class EnabledUpdatesController {
    Launcher launcher;
    Exception launchError;
    boolean isStartupFinished;

    // The launcher is ready: the update it picked is the one that runs.
    static synchronized Object onLauncherReady(EnabledUpdatesController controller, Launcher launcher) {
        controller.launcher = launcher;
        controller.isStartupFinished = true;
        return Unit.INSTANCE;
    }

    // Launching failed: startup ends without a launcher, and the error is kept.
    static synchronized Object onLaunchFailed(EnabledUpdatesController controller, Exception e) {
        controller.launchError = e;
        controller.isStartupFinished = true;
        return Unit.INSTANCE;
    }
}
