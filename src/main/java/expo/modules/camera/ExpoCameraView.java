/*
 * The camera preview view. It sends its events to JS through the senders the module sets on it,
 * measures barcode bounds in the size of the frames the camera delivers, and gives the camera the
 * surface of its preview texture.
 */
package expo.modules.camera;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.util.Size;
import android.view.Surface;
import android.widget.FrameLayout;

import app.dispatch.CameraFrame;
import app.dispatch.VideoSource;

import capture.CaptureResult;

import expo.modules.camera.utils.BarCodeScannerResult;
import expo.modules.core.interfaces.Consumer;
import expo.modules.kotlin.Promise;

import kotlin.Unit;

public class ExpoCameraView extends FrameLayout {
    // Event senders set by the module; each takes the event body. Unset ones send nothing.
    public Consumer onBarcodeScanned;
    public Consumer onPictureSaved;
    // Size of the last analysed frame, 0 before the first one.
    int frameWidth;
    int frameHeight;
    // The preview texture's surface the camera draws into, released when replaced.
    Surface previewSurface;

    public ExpoCameraView(Context context) {
        super(context);
    }

    static void send(Consumer sender, Bundle body) {
        if (sender != null) {
            sender.apply(body);
        }
    }

    // An analysed frame: barcodes found from now on are measured in its size.
    static Object updateFrameSize(ExpoCameraView view, CameraFrame frame) {
        view.frameWidth = frame.getWidth();
        view.frameHeight = frame.getHeight();
        return Unit.INSTANCE;
    }

    // A barcode was found: sends onBarcodeScanned with its type, data and bounds scaled from frame
    // pixels to view pixels (unscaled before any frame size is known).
    static Object sendBarcodeScanned(ExpoCameraView view, BarCodeScannerResult result) {
        float scaleX = view.frameWidth > 0 ? (float) view.getWidth() / view.frameWidth : 1f;
        float scaleY = view.frameHeight > 0 ? (float) view.getHeight() / view.frameHeight : 1f;
        Rect frameBounds = result.getBounds();
        Bundle bounds = new Bundle();
        bounds.putFloat("x", frameBounds.left * scaleX);
        bounds.putFloat("y", frameBounds.top * scaleY);
        bounds.putFloat("width", frameBounds.width() * scaleX);
        bounds.putFloat("height", frameBounds.height() * scaleY);
        Bundle event = new Bundle();
        event.putInt("type", result.getType());
        event.putString("data", result.getValue());
        event.putBundle("bounds", bounds);
        send(view.onBarcodeScanned, event);
        return Unit.INSTANCE;
    }

    // A capture ended: resolves the promise with the file's uri, or rejects it with the error.
    static void settleCapture(ExpoCameraView view, Promise promise, CaptureResult result) {
        Throwable error = result.getError();
        if (error != null) {
            promise.reject("E_CAPTURE_FAILED", "Capture failed: " + error.getMessage(), error);
            return;
        }
        Uri uri = result.getUri();
        Bundle body = new Bundle();
        body.putString("uri", uri.toString());
        promise.resolve(body);
    }

    // The camera asks for a surface: the preview texture is sized to the requested resolution and
    // its surface handed over, replacing (and releasing) the one given before.
    static void provideSurface(SurfaceTexture texture, ExpoCameraView view, VideoSource request) {
        Size size = request.getResolution();
        texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
        Surface surface = new Surface(texture);
        if (view.previewSurface != null) {
            view.previewSurface.release();
        }
        view.previewSurface = surface;
        request.provideSurface(surface);
    }
}
