// Stand-in for a Bundle compat reader: reads a Parcelable stored under a key.
package bundles;

import android.os.Bundle;
import android.os.Parcelable;

public final class BundleReader {
    private BundleReader() {
    }

    public static Parcelable getParcelable(Bundle bundle, String key) {
        return bundle.getParcelable(key);
    }
}
