// Stand-in for the older location update parcel: type, PendingIntent, status callback and tag go into the parcel.
package locationapi;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

public class LegacyUpdateRequest implements Parcelable {
    private final int type;
    private final PendingIntent pendingIntent;
    private final LegacyStatusCallback statusCallback;
    private final String tag;

    // request, listener and callback stay in the caller's hands; only a PendingIntent request is sent here.
    public LegacyUpdateRequest(int type, Object request, Object listener, Object callback, PendingIntent pendingIntent,
                               LegacyStatusCallback statusCallback, String tag) {
        this.type = type;
        this.pendingIntent = pendingIntent;
        this.statusCallback = statusCallback;
        this.tag = tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type);
        ParcelWriter.writeParcelable(out, pendingIntent);
        out.writeStrongBinder(statusCallback);
        out.writeString(tag);
    }
}
