// Stand-in for the location API's feature list; zzj is location updates sent to a PendingIntent through the current call.
package com.google.android.gms.location;

import com.google.android.gms.common.Feature;

public final class zzo {
    public static final Feature zzj = new Feature("location_updates_with_pending_intent", 1);

    private zzo() {
    }
}
