// Stand-in for the older location update parcel: type, request, listener, callback, PendingIntent, status callback, tag.
package locationapi;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public class LegacyUpdateRequest implements Parcelable {
    public static final Creator<LegacyUpdateRequest> CREATOR = new Creator<LegacyUpdateRequest>() {
        @Override
        public LegacyUpdateRequest createFromParcel(Parcel in) {
            int type = in.readInt();
            PendingIntent intent = in.readInt() == 0 ? null : PendingIntent.CREATOR.createFromParcel(in);
            IBinder status = in.readStrongBinder();
            return new LegacyUpdateRequest(type, null, null, null, intent,
                status instanceof LegacyStatusCallback ? (LegacyStatusCallback) status : null, in.readString());
        }

        @Override
        public LegacyUpdateRequest[] newArray(int size) {
            return new LegacyUpdateRequest[size];
        }
    };

    public final int type;
    public final Object request;
    public final Object listener;
    public final Object callback;
    public final PendingIntent pendingIntent;
    public final LegacyStatusCallback statusCallback;
    public final String tag;

    public LegacyUpdateRequest(int type, Object request, Object listener, Object callback, PendingIntent pendingIntent,
                               LegacyStatusCallback statusCallback, String tag) {
        this.type = type;
        this.request = request;
        this.listener = listener;
        this.callback = callback;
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
