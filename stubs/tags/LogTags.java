// Stand-in for WorkManager's log tag of ConstraintTrackingWorker.
package tags;

public final class LogTags {
    public static final String TAG = "WM-ConstraintTrkngWrkr";

    private LogTags() {
    }
}
