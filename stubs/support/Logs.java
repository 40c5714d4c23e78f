// Stand-in for a logger writing to android.util.Log.
package support;

import android.util.Log;

public final class Logs {
    private Logs() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
