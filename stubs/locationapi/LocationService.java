// Stand-in for the proxy of the play-services location service; updateLocation is its older update call (code 59).
package locationapi;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public class LocationService extends BinderProxy {
    public static final String DESCRIPTOR = "com.google.android.gms.location.internal.IGoogleLocationManagerService";

    public LocationService(IBinder remote) {
        super(remote, DESCRIPTOR);
    }

    public void updateLocation(LegacyUpdateRequest request) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelWriter.writeParcelable(data, request);
        transact(59, data);
    }
}
