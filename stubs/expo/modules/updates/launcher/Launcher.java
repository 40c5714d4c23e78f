// Stand-in for the updates launcher: what picks and loads the update the app starts with.
package expo.modules.updates.launcher;

public interface Launcher {
}
