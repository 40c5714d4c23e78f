// Stand-in for a registry entry that mirrors one entry of another map: update re-reads its key and value.
package entries;

import java.util.Map;

public class RegistryEntry implements registry.RegistryEntry {
    public Map.Entry<Object, Object> source;
    public Object key;
    public Object value;

    @Override
    public void update() {
        key = source.getKey();
        value = source.getValue();
    }
}
