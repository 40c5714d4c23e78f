// Stand-in for the request for the last known location; the client takes it as it is.
package com.google.android.gms.location;

public final class LastLocationRequest {
}
