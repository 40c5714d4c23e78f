// Stand-in for an observable value: its observers with their executors, and the current value.
package observers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public class ListenerRegistry {
    public final Map<Object, Executor> observers = new ConcurrentHashMap<>();
    public volatile Object currentValue;

    public ListenerRegistry(Object currentValue) {
        this.currentValue = currentValue;
    }
}
