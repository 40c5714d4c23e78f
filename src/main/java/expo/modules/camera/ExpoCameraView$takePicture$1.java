/*
 * The capture callback ExpoCameraView.takePicture hands to the camera with its picture request.
 */
package expo.modules.camera;

import app.dispatch.PhotoCapture;

public class ExpoCameraView$takePicture$1 extends PhotoCapture.OnImageCapturedCallback {
}
