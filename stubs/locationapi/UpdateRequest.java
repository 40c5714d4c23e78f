// Stand-in for a location update request parcel: its type (3 removes, else requests), request, listener, PendingIntent and tag.
package locationapi;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

public class UpdateRequest implements Parcelable {
    public static final Creator<UpdateRequest> CREATOR = new Creator<UpdateRequest>() {
        @Override
        public UpdateRequest createFromParcel(Parcel in) {
            int type = in.readInt();
            PendingIntent intent = in.readInt() == 0 ? null : PendingIntent.CREATOR.createFromParcel(in);
            return new UpdateRequest(type, null, null, intent, in.readString());
        }

        @Override
        public UpdateRequest[] newArray(int size) {
            return new UpdateRequest[size];
        }
    };

    public final int type;
    public final Object request;
    public final Object listener;
    public final PendingIntent pendingIntent;
    public final String tag;

    public UpdateRequest(int type, Object request, Object listener, PendingIntent pendingIntent, String tag) {
        this.type = type;
        this.request = request;
        this.listener = listener;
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
