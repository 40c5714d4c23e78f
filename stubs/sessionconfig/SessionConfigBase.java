// Stand-in for a capture session configuration: its repeating capture callbacks and session listeners.
package sessionconfig;

import java.util.ArrayList;
import java.util.List;

public class SessionConfigBase {
    public final CaptureConfig captureConfig = new CaptureConfig();
    public final List<Object> listeners = new ArrayList<>();

    // The repeating capture request's part of the configuration.
    public static class CaptureConfig {
        public final List<Object> callbacks = new ArrayList<>();
    }
}
