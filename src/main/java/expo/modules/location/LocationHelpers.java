/*
 * Settles location promises for the ways a location request can end without a location.
 */
package expo.modules.location;

import expo.modules.kotlin.Promise;

public final class LocationHelpers {
    public static final class Companion {
        // The request was cancelled before it gave a location.
        static void rejectCancelled(Promise promise) {
            promise.reject("E_LOCATION_REQUEST_CANCELLED", "Location request has been cancelled", null);
        }

        // The request failed.
        static void rejectFailed(Promise promise, Exception e) {
            promise.reject("E_LOCATION_UNAVAILABLE", "Location request failed: " + e.getMessage(), e);
        }
    }
}
