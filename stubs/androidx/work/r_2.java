// Stand-in for WorkManager's logcat Logger under its shrunk name: a is the lowest level it logs.
package androidx.work;

import android.util.Log;

public class r_2 {
    private static r_2 instance;

    // Lowest android.util.Log level written, WorkManager's default INFO until changed.
    public int a = Log.INFO;

    public static synchronized r_2 d() {
        if (instance == null) {
            instance = new r_2();
        }
        return instance;
    }

    // Debug message.
    public void a(String tag, String message) {
        if (a <= Log.DEBUG) {
            Log.d(tag, message);
        }
    }

    // Error message.
    public void b(String tag, String message) {
        if (a <= Log.ERROR) {
            Log.e(tag, message);
        }
    }
}
