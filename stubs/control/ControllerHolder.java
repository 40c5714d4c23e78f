// Stand-in for a player controller as the fragment reaches it: the updater it calls.
package control;

public class ControllerHolder {
    public final Updater updater;

    public ControllerHolder(Updater updater) {
        this.updater = updater;
    }
}
