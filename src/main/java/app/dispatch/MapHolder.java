package app.dispatch;

import java.util.Map;

import entries.RegistryEntry;
import registry.RegistryMap;

/**
 * Owns a registry map of entries. TaskDispatcher kind 20 updates every entry in it; DispatchRunnable
 * kind 5 puts one in.
 */
public class MapHolder {
    public Object registry;

    // The entry mirrors source and is registered under source's key; the map is made on first use.
    public void putEntry(RegistryEntry entry, Map.Entry<Object, Object> source) {
        if (registry == null) {
            registry = new RegistryMap();
        }
        entry.source = source;
        entry.update();
        ((RegistryMap) registry).put(source.getKey(), entry);
    }
}
