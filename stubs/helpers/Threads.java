// Stand-in for a thread helper: tells whether the caller runs on the main looper's thread.
package helpers;

import android.os.Looper;

public final class Threads {
    private Threads() {
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
