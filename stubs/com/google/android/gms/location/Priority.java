// Stand-in for Google Play services location's Priority (the accuracy a LocationRequest asks for).
package com.google.android.gms.location;

public final class Priority {
    /** The most accurate fixes there are: the GPS provider. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {}
}
