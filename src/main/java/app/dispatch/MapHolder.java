package app.dispatch;

/**
 * Owns a registry map of entries. TaskDispatcher kind 20 updates every entry in it.
 */
public class MapHolder {
    public Object registry;
}
