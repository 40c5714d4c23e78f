/*
 * Implements both PictureSavedDelegate and VideoListener in one object, and each entry point reads
 * target as the type it needs. It then forwards target, the view and the incoming argument to a
 * static method.
 */
package expo.modules.camera;

import app.dispatch.VideoListener;
import app.dispatch.VideoSource;

import android.graphics.SurfaceTexture;
import android.os.Bundle;

import expo.modules.camera.tasks.PictureSavedDelegate;

public final class PictureSavedCallback implements PictureSavedDelegate, VideoListener {
    // a SurfaceTexture when used as a VideoListener, PictureOptions when used as a PictureSavedDelegate
    public final Object target;
    public final ExpoCameraView view;
    public PictureSavedCallback(Object target, ExpoCameraView expoCameraView) {
        this.target = target;
        this.view = expoCameraView;
    }

    @Override
    public void onVideo(VideoSource videoSource) {
        // Works only when target is a SurfaceTexture; any other target throws ClassCastException
        // here.
        ExpoCameraView.provideSurface((SurfaceTexture) this.target, this.view, videoSource);
    }

    @Override
    public void onPictureSaved(Bundle bundle) {
        // Works only when target is a PictureOptions; any other target throws ClassCastException
        // here.
        ExpoCameraView$takePicture$1$onCaptureSuccess$1$1.sendPictureSaved((PictureOptions) this.target, this.view, bundle);
    }
}
