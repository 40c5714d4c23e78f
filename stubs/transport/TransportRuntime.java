// Stand-in for a transport runtime: its backends by name, the guard of its store, and the stored events.
package transport;


import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class TransportRuntime {
    public static final Logger LOGGER = Logger.getLogger(TransportRuntime.class.getName());

    public final Map<String, Object> backendRegistry = new ConcurrentHashMap<>();
    public final Object guard;
    private final Map<String, List<TransportEvent>> store = new ConcurrentHashMap<>();

    public TransportRuntime(Object guard) {
        this.guard = guard;
    }

    public void persist(TransportContext context, TransportEvent event) {
        store.computeIfAbsent(context.getBackendName(), name -> new ArrayList<>()).add(event);
    }

    public List<TransportEvent> stored(String backendName) {
        List<TransportEvent> events = store.get(backendName);
        return events == null ? new ArrayList<>() : events;
    }
}
