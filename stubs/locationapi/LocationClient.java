// Stand-in for the connected location API client: its service, the features the service has, and the last-location call.
package locationapi;

import com.google.android.gms.common.Feature;
import com.google.android.gms.location.LastLocationRequest;

import tasks.TaskSource;

public interface LocationClient {
    Object getService();

    boolean hasFeature(Feature feature);

    void getLastLocation(LastLocationRequest request, TaskSource source);
}
