// Stand-in for an immutable list builder: items are added, then built into one list.
package lists;

import java.util.ArrayList;
import java.util.List;

public class TimelineSource {
    private final List<Object> items = new ArrayList<>();

    public TimelineSource add(Object item) {
        items.add(item);
        return this;
    }

    public List<Object> build() {
        return ImmutableListFactory.copyOf(items);
    }
}
