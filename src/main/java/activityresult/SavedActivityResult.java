/*
 * A raw activity result as kept in the saved-state Bundle: the result data and the code it came
 * back with, parsed only when its key starts again.
 */
package activityresult;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class SavedActivityResult implements Parcelable {
    public final int requestCode;
    public final Intent data;

    public SavedActivityResult(int requestCode, Intent data) {
        this.requestCode = requestCode;
        this.data = data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(requestCode);
        dest.writeTypedObject(data, flags);
    }

    public static final Creator<SavedActivityResult> CREATOR = new Creator<SavedActivityResult>() {
        @Override
        public SavedActivityResult createFromParcel(Parcel in) {
            return new SavedActivityResult(in.readInt(), in.readTypedObject(Intent.CREATOR));
        }

        @Override
        public SavedActivityResult[] newArray(int size) {
            return new SavedActivityResult[size];
        }
    };
}
