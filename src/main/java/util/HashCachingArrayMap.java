/*
 * hashCode computes the SimpleArrayMap hash on its first call and returns the stored value
 * afterwards, while every overridden mutator zeroes that value before it delegates to the
 * superclass.
 */
package util;

import androidx.collection.SimpleArrayMap;

// Caches the hash code; every change to the map resets the cache.
public final class HashCachingArrayMap extends SimpleArrayMap {
    /**
     * 0 means not yet computed, so a map whose real hash is 0 gets recomputed on every call.
     */
    public int cachedHashCode;

    @Override // androidx.collection.SimpleArrayMap
    public final void clear() {
        // Zeroing before the change means a stale hash can never be returned for the new contents.
        this.cachedHashCode = 0;
        super.clear();
    }

    @Override // androidx.collection.SimpleArrayMap
    public final int hashCode() {
        if (this.cachedHashCode == 0) {
            this.cachedHashCode = super.hashCode();
        }
        return this.cachedHashCode;
    }

    @Override // androidx.collection.SimpleArrayMap
    public final void putAll(SimpleArrayMap simpleArrayMap) {
        this.cachedHashCode = 0;
        super.putAll(simpleArrayMap);
    }

    @Override // androidx.collection.SimpleArrayMap
    public final Object removeAt(int index) {
        this.cachedHashCode = 0;
        return super.removeAt(index);
    }

    @Override // androidx.collection.SimpleArrayMap
    public final Object setValueAt(int index, Object value) {
        this.cachedHashCode = 0;
        return super.setValueAt(index, value);
    }

    @Override // androidx.collection.SimpleArrayMap
    public final Object put(Object key, Object value) {
        this.cachedHashCode = 0;
        return super.put(key, value);
    }
}
