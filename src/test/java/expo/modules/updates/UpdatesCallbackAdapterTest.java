/*
 * Checks that UpdatesCallbackAdapter finishes startup on both outcomes: index 0 takes a failure
 * and stores the exception as launchError with no launcher, and index 1 takes a Launcher and
 * stores it.
 */
package expo.modules.updates;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import expo.modules.updates.launcher.Launcher;
import kotlin.Unit;
import org.junit.Test;

public class UpdatesCallbackAdapterTest {

    @Test
    public void failureKeepsTheErrorAndSuccessTheLauncher() {
        EnabledUpdatesController failed = new EnabledUpdatesController();
        Exception error = new IllegalStateException("no update");
        assertSame(Unit.INSTANCE, new UpdatesCallbackAdapter(failed, 0).invoke(error));
        assertSame(error, failed.launchError);
        assertNull(failed.launcher);
        assertTrue(failed.isStartupFinished);

        EnabledUpdatesController launched = new EnabledUpdatesController();
        // An empty Launcher is enough because only its identity is checked.
        Launcher launcher = new Launcher() {};
        assertSame(Unit.INSTANCE, new UpdatesCallbackAdapter(launched, 1).invoke(launcher));
        assertSame(launcher, launched.launcher);
        assertTrue(launched.isStartupFinished);
    }
}
