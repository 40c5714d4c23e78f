// Stand-in for an immutable list: an unchangeable copy of another list.
package lists;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Null elements are kept here, unlike Guava's ImmutableList, which rejects them with
 * NullPointerException.
 */
public final class ImmutableListFactory extends AbstractList<Object> {
    private final Object[] items;

    private ImmutableListFactory(Object[] items) {
        this.items = items;
    }

    public static ImmutableListFactory copyOf(List<?> list) {
        return list instanceof ImmutableListFactory
            ? (ImmutableListFactory) list : new ImmutableListFactory(new ArrayList<>(list).toArray());
    }

    @Override
    public Object get(int index) {
        return items[index];
    }

    @Override
    public int size() {
        return items.length;
    }
}
