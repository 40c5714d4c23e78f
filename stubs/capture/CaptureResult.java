// Stand-in for the result a camera capture ends with: the file it wrote, or the error that stopped it.
package capture;

import android.net.Uri;

public final class CaptureResult {
    private final Uri uri;
    private final Throwable error;

    public CaptureResult(Uri uri, Throwable error) {
        this.uri = uri;
        this.error = error;
    }

    public Uri getUri() {
        return uri;
    }

    // null when the capture succeeded
    public Throwable getError() {
        return error;
    }
}
