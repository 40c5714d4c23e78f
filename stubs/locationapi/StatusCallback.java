// Stand-in for the binder the location service answers a call's status to; the service is not rebuilt, so no answer comes.
package locationapi;

import android.os.Binder;

import tasks.TaskSource;

public class StatusCallback extends Binder {
    // result is what a successful call would complete the source's task with.
    public StatusCallback(Object result, TaskSource source) {
    }
}
