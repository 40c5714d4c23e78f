// Stand-in for the update callback a ControllerHolder holds (not named by the fragment: the type of its updater).
package control;

public interface Updater {
    void update();
}
