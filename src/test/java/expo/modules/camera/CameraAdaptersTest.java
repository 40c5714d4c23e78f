/*
 * Checks the camera adapters that pick their behaviour from an index passed to the constructor:
 * the callback adapter records frame size or reports scanned barcodes, the picture task hides or
 * restores the preview, the promise consumer settles a capture promise, and PictureSavedCallback
 * either serves a video surface or forwards a saved picture.
 */
package expo.modules.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.util.Size;
import app.dispatch.CameraFrame;
import app.dispatch.VideoSource;
import capture.CaptureResult;
import expo.modules.RecordingPromise;
import expo.modules.camera.utils.BarCodeScannerResult;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraAdaptersTest {
    private final ExpoCameraView view = new ExpoCameraView(RuntimeEnvironment.getApplication());
    private final List<Bundle> events = new ArrayList<>();

    @Test
    public void callbackAdapterScalesBarcodeBoundsToTheLastFrame() {
        // Scan events are collected as Bundles for the assertions below.
        view.onBarcodeScanned = body -> events.add((Bundle) body);
        view.layout(0, 0, 200, 100);
        // Index 0 records the 400×200 frame size; index 1 then reports a barcode scaled to the
        // 200×100 view.
        assertSame(Unit.INSTANCE, new CameraCallbackAdapter(view, 0).invoke(new CameraFrame(400, 200)));
        BarCodeScannerResult code = new BarCodeScannerResult(256, "ABC", new Rect(40, 20, 80, 60));
        assertSame(Unit.INSTANCE, new CameraCallbackAdapter(view, 1).invoke(code));
        Bundle event = events.get(0);
        assertEquals(256, event.getInt("type"));
        assertEquals("ABC", event.getString("data"));
        Bundle bounds = event.getBundle("bounds");
        // Scale 200/400 = 0.5: the rect (40,20)-(80,60) becomes x 20, y 10, width 40 × 0.5 = 20
        // and height 40 × 0.5 = 20.
        assertEquals(20f, bounds.getFloat("x"), 0f);
        assertEquals(10f, bounds.getFloat("y"), 0f);
        assertEquals(20f, bounds.getFloat("width"), 0f);
        assertEquals(20f, bounds.getFloat("height"), 0f);
    }

    @Test
    public void pictureTaskBlinksThePreviewOutAndBack() {
        // Index 0 hides the preview (alpha 0) and index 1 shows it again (alpha 1).
        new CameraPictureTask(view, 0).run();
        assertEquals(0f, view.getAlpha(), 0f);
        new CameraPictureTask(view, 1).run();
        assertEquals(1f, view.getAlpha(), 0f);
    }

    @Test
    public void promiseConsumerSettlesThePromiseWithTheCapture() {
        RecordingPromise done = new RecordingPromise();
        // A result with a URI and no error resolves with a Bundle holding the URI string, and no
        // code is set.
        new CameraPromiseConsumer(view, done).accept(new CaptureResult(Uri.parse("file:///v.mp4"), null));
        assertEquals("file:///v.mp4", ((Bundle) done.value).getString("uri"));
        assertNull(done.code);

        RecordingPromise failed = new RecordingPromise();
        Exception error = new IllegalStateException("no storage");
        // A result with an error rejects with E_CAPTURE_FAILED and keeps the same exception as the
        // cause.
        new CameraPromiseConsumer(view, failed).accept(new CaptureResult(null, error));
        assertEquals("E_CAPTURE_FAILED", failed.code);
        assertSame(error, failed.cause);
    }

    @Test
    public void pictureSavedCallbackServesSurfacesAndSavedPictures() {
        VideoSource request = new VideoSource(new Size(640, 480));
        // Built with a SurfaceTexture, the callback services the video request and leaves the view
        // with a valid preview surface.
        new PictureSavedCallback(new SurfaceTexture(0), view).onVideo(request);
        assertTrue(request.isServiced());
        assertTrue(view.previewSurface.isValid());

        view.onPictureSaved = body -> events.add((Bundle) body);
        Bundle picture = new Bundle();
        // Built with PictureOptions, the callback sends the options id (7) together with the saved
        // Bundle itself, not a copy.
        new PictureSavedCallback(new PictureOptions(7), view).onPictureSaved(picture);
        assertEquals(7, events.get(0).getInt("id"));
        assertSame(picture, events.get(0).getBundle("data"));
    }
}
