// Stand-in for a location update request parcel: its type (3 removes, else requests), PendingIntent and tag go into the parcel.
package locationapi;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

public class UpdateRequest implements Parcelable {
    private final int type;
    private final PendingIntent pendingIntent;
    private final String tag;

    // request and listener stay in the caller's hands; only a PendingIntent request is sent here.
    public UpdateRequest(int type, Object request, Object listener, PendingIntent pendingIntent, String tag) {
        this.type = type;
        this.pendingIntent = pendingIntent;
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
        out.writeString(tag);
    }
}
