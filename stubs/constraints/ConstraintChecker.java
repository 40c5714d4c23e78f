// Stand-in for WorkManager's WorkConstraintsTracker as the fragment calls it: tells whether a
// WorkSpec's constraints hold, from the given trackers.
package constraints;

import androidx.work.impl.constraints.WorkConstraintsTracker;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.model.WorkSpec;

public final class ConstraintChecker {
    public final WorkConstraintsTracker tracker;

    public ConstraintChecker(Trackers trackers) {
        tracker = new WorkConstraintsTracker(trackers);
    }

    public boolean areConstraintsMet(WorkSpec spec) {
        return tracker.areAllConstraintsMet(spec);
    }
}
