/*
 * Takes still pictures. Each takePicture call runs one capture on the given executor: the callback is
 * told the capture started, then gets the picture or the error that stopped it.
 */
package app.dispatch;

import android.graphics.Bitmap;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class PhotoCapture {
    private final Callable<Bitmap> shutter;

    // shutter takes one picture from the camera each time it is called.
    public PhotoCapture(Callable<Bitmap> shutter) {
        this.shutter = shutter;
    }

    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        executor.execute(() -> {
            callback.onCaptureStarted();
            Bitmap picture;
            try {
                picture = shutter.call();
            } catch (Exception e) {
                callback.onError(e);
                return;
            }
            callback.onCaptureSuccess(picture);
        });
    }

    // What a capture reports to; each step does nothing unless overridden.
    public abstract static class OnImageCapturedCallback {
        public void onCaptureStarted() {
        }

        public void onCaptureSuccess(Bitmap picture) {
        }

        public void onError(Exception error) {
        }
    }
}
