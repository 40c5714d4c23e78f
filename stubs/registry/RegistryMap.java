// Stand-in for a registry map of entries by key.
package registry;

import java.util.HashMap;

public class RegistryMap extends HashMap<Object, RegistryEntry> {
}
