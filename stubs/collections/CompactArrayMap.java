// Stand-in for a compact array map: androidx.collection's SimpleArrayMap does the work.
package collections;

import androidx.collection.SimpleArrayMap;

public class CompactArrayMap extends SimpleArrayMap {
    // The form the code calls, handed on to SimpleArrayMap.putAll.
    public void putAll(CompactArrayMap map) {
        super.putAll(map);
    }
}
