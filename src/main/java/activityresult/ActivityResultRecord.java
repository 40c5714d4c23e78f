/*
 * A mutable holder that pairs a ResultContract and a ResultLauncher with a request code and an
 * active flag.
 */
package activityresult;

import contracts.ResultContract;
import contracts.ResultLauncher;

public final class ActivityResultRecord {
    public ResultContract contract;
    public int requestCode;
    public boolean active;
    public ResultLauncher launcher;
}
