// Stand-in for the device quirk list: the quirks that apply to this device, by class, as detected at start-up.
package quirks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class QuirkRegistry {
    public static final Map<Class<?>, Object> quirks = new ConcurrentHashMap<>();

    private QuirkRegistry() {
    }
}
