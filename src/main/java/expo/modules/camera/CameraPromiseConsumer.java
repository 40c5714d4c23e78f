/*
 * Lets a capture result be delivered through the ResultConsumer interface by pairing a view with
 * the promise to settle, and passing both with the result to ExpoCameraView.settleCapture.
 */
package expo.modules.camera;

import capture.CaptureResult;

import expo.modules.kotlin.Promise;

import functional.ResultConsumer;

public final class CameraPromiseConsumer implements ResultConsumer {
    public final ExpoCameraView view;
    public final Promise promise;
    public CameraPromiseConsumer(ExpoCameraView expoCameraView, Promise promise) {
        this.view = expoCameraView;
        this.promise = promise;
    }

    @Override
    public final void accept(Object obj) {
        // Only a CaptureResult is accepted here; any other object throws ClassCastException before
        // the view is called.
        ExpoCameraView.settleCapture(this.view, this.promise, (CaptureResult) obj);
    }
}
