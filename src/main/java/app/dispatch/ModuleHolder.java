package app.dispatch;

/**
 * Owns the player holder of a module. TaskDispatcher kind 4 updates its controller.
 */
public class ModuleHolder {
    public Object holder;
}
