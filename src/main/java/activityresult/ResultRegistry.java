/*
 * The shared state of registered result keys: the callback entry of each started key, results
 * already parsed and waiting for their key to start, and raw results kept in the saved-state
 * Bundle. Observers edit these maps directly; unregister forgets a key in all three.
 */
package activityresult;

import android.os.Bundle;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class ResultRegistry {
    public final HashMap<String, ResultCallbackEntry> launchers = new HashMap<>();
    public final LinkedHashMap pendingResults = new LinkedHashMap();
    public final Bundle savedState = new Bundle();

    public void unregister(String key) {
        launchers.remove(key);
        pendingResults.remove(key);
        savedState.remove(key);
    }
}
