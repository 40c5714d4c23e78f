// Stand-in for the settings check answer binder (code 1, a Status parcel): success gives the status, a resolvable one ResolvableApiException.
package locationapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;

import tasks.TaskSource;

public class SettingsCallback extends Binder implements SettingsResultListener {
    public static final String DESCRIPTOR = "com.google.android.gms.location.internal.ISettingsCallbacks";

    private final TaskSource source;

    public SettingsCallback(TaskSource source) {
        this.source = source;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1) {
            return false;
        }
        data.enforceInterface(DESCRIPTOR);
        Status status = data.readInt() == 0 ? Status.RESULT_INTERNAL_ERROR : Status.CREATOR.createFromParcel(data);
        if (status.isSuccess()) {
            source.setResult(status);
        } else if (status.hasResolution()) {
            source.setException(new ResolvableApiException(status));
        } else {
            source.setException(new ApiException(status));
        }
        return true;
    }
}
