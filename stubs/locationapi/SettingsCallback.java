// Stand-in for the binder the location service answers a settings check to; the service is not rebuilt, so no answer comes.
package locationapi;

import android.os.Binder;
import android.os.IBinder;

import tasks.TaskSource;

public class SettingsCallback extends Binder implements SettingsResultListener {
    public SettingsCallback(TaskSource source) {
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
