/*
 * The step after a captured picture is saved: the view sends onPictureSaved with the id of the
 * request it answers and the saved picture's data.
 */
package expo.modules.camera;

import android.os.Bundle;

public final class ExpoCameraView$takePicture$1$onCaptureSuccess$1$1 {
    static void sendPictureSaved(PictureOptions options, ExpoCameraView view, Bundle picture) {
        Bundle event = new Bundle();
        event.putInt("id", options.id);
        event.putBundle("data", picture);
        ExpoCameraView.send(view.onPictureSaved, event);
    }
}
