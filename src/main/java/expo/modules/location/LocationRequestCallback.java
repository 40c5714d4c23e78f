/*
 * Sends both the cancellation and the failure of a location task to LocationHelpers.Companion,
 * together with the promise given at construction and, on failure, the exception.
 */
package expo.modules.location;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;

import expo.modules.kotlin.Promise;

public final class LocationRequestCallback implements OnCanceledListener, OnFailureListener {
    public final Promise promise;
    public LocationRequestCallback(Promise promise) {
        this.promise = promise;
    }

    @Override
    public void onCanceled() {
        LocationHelpers.Companion.rejectCancelled(this.promise);
    }

    @Override
    public void onFailure(Exception exc) {
        LocationHelpers.Companion.rejectFailed(this.promise, exc);
    }
}
