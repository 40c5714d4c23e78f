/*
 * The capture callback ExpoCameraView.takePicture hands to the camera with its picture request.
 * Its two tasks, run on the main thread, blink the preview out when the shutter fires and bring it
 * back after. A captured picture is written as a JPEG file into the app's cache directory and
 * handed on, so the view sends onPictureSaved for the request.
 */
package expo.modules.camera;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.dispatch.PhotoCapture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ExpoCameraView$takePicture$1 extends PhotoCapture.OnImageCapturedCallback {
    private final ExpoCameraView view;
    private final PictureOptions options;
    private final Handler main = new Handler(Looper.getMainLooper());

    public ExpoCameraView$takePicture$1(ExpoCameraView view, PictureOptions options) {
        this.view = view;
        this.options = options;
    }

    @Override
    public void onCaptureStarted() {
        main.post(new CameraPictureTask(view, 0));
    }

    @Override
    public void onCaptureSuccess(Bitmap picture) {
        main.post(new CameraPictureTask(view, 1));
        Bundle saved = new Bundle();
        try {
            File file = File.createTempFile("picture", ".jpg", view.getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            saved.putString("uri", Uri.fromFile(file).toString());
        } catch (IOException e) {
            return;
        }
        saved.putInt("width", picture.getWidth());
        saved.putInt("height", picture.getHeight());
        new PictureSavedCallback(options, view).onPictureSaved(saved);
    }

    @Override
    public void onError(Exception error) {
        main.post(new CameraPictureTask(view, 1));
    }

    // The shutter fired: the preview goes dark.
    static void hidePreview(ExpoCameraView view) {
        view.setAlpha(0f);
    }

    // The shutter closed: the preview shows again.
    static void showPreview(ExpoCameraView view) {
        view.setAlpha(1f);
    }
}
