// Stand-in for the callback a picture-saving task tells when the picture is saved.
package expo.modules.camera.tasks;

import android.os.Bundle;

public interface PictureSavedDelegate {
    void onPictureSaved(Bundle response);
}
