/*
 * The capture callback of ExpoCameraView.takePicture. Its two tasks, posted to the view, blink the
 * preview out when the shutter fires and bring it back after.
 */
package expo.modules.camera;

public final class ExpoCameraView$takePicture$1 {
    // The shutter fired: the preview goes dark.
    static void b(ExpoCameraView view) {
        view.setAlpha(0f);
    }

    // The shutter closed: the preview shows again.
    static void a(ExpoCameraView view) {
        view.setAlpha(1f);
    }
}
