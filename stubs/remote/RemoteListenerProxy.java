// Stand-in for the binder proxy of a remote task listener.
package remote;

import android.os.IBinder;

import binder.RemoteProxy;

public class RemoteListenerProxy extends RemoteProxy implements RemoteListener {
    public static final String DESCRIPTOR = "com.google.android.gms.tasks.IRemoteListener";

    public RemoteListenerProxy(IBinder remote) {
        super(remote, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
