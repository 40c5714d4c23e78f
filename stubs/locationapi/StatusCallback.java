// Stand-in for the binder the location service answers a call's status to (code 1, a Status parcel): success or ApiException settles the task.
package locationapi;

import android.os.Binder;
import android.os.Parcel;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

import tasks.TaskSource;

public class StatusCallback extends Binder {
    public static final String DESCRIPTOR = "com.google.android.gms.location.internal.IStatusCallback";

    private final Object result;
    private final TaskSource source;

    // result is what a successful call completes the task with.
    public StatusCallback(Object result, TaskSource source) {
        this.result = result;
        this.source = source;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1) {
            return false;
        }
        data.enforceInterface(DESCRIPTOR);
        Status status = data.readInt() == 0 ? Status.RESULT_INTERNAL_ERROR : Status.CREATOR.createFromParcel(data);
        if (status.isSuccess()) {
            source.setResult(result);
        } else {
            source.setException(new ApiException(status));
        }
        return true;
    }
}
