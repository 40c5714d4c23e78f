// Stand-in for a disk cache key: the name of the entry.
package diskcache;

public class CacheEntryKey {
    public final String name;

    public CacheEntryKey(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CacheEntryKey && name.equals(((CacheEntryKey) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
