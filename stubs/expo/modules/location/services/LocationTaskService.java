// Stand-in for expo-location's LocationTaskService: the foreground service background location tasks run in.
package expo.modules.location.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LocationTaskService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
