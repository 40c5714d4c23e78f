// Stand-in for the request for the last known location: the oldest fix it accepts, in milliseconds.
package com.google.android.gms.location;

public final class LastLocationRequest {
    private final long maxUpdateAgeMillis;

    public LastLocationRequest(long maxUpdateAgeMillis) {
        this.maxUpdateAgeMillis = maxUpdateAgeMillis;
    }

    public long getMaxUpdateAgeMillis() {
        return maxUpdateAgeMillis;
    }
}
