// Stand-in for a binder interface proxy: the remote binder and the parcels it sends, headed by its interface token.
package binder;

import android.os.IBinder;
import android.os.Parcel;

public abstract class RemoteProxy {
    public final IBinder remote;
    private final String descriptor;

    protected RemoteProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    public Parcel obtainParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }
}
