/*
 * A value stored in ExpiringLruCache together with the size it was weighed at when put, so the
 * same size is taken off the total when the entry is replaced or evicted.
 */
package util;

public final class SizedEntry {
    public final Object value;
    public final int size;

    public SizedEntry(Object value, int size) {
        this.value = value;
        this.size = size;
    }
}
