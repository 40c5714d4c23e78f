/*
 * The capture callback ExpoCameraView.takePicture hands to the camera with its picture request.
 * Its two tasks, posted to the view, blink the preview out when the shutter fires and bring it
 * back after.
 */
package expo.modules.camera;

import app.dispatch.PhotoCapture;

public class ExpoCameraView$takePicture$1 extends PhotoCapture.OnImageCapturedCallback {
    // The shutter fired: the preview goes dark.
    static void b(ExpoCameraView view) {
        view.setAlpha(0f);
    }

    // The shutter closed: the preview shows again.
    static void a(ExpoCameraView view) {
        view.setAlpha(1f);
    }
}
