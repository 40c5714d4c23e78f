// Stand-in for the status callback binder of the older location update call, as StatusCallback.
package locationapi;

import tasks.TaskSource;

public class LegacyStatusCallback extends StatusCallback {
    public LegacyStatusCallback(Object result, TaskSource source) {
        super(result, source);
    }
}
