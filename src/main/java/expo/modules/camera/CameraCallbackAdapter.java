/*
 * Adapts ExpoCameraView callbacks to the single-method Function1 interface, so one class can
 * serve two callbacks picked by the kind given at construction; invoke casts its argument and
 * passes it, together with the view, to a static method of ExpoCameraView.
 */
package expo.modules.camera;

import app.dispatch.CameraFrame;

import expo.modules.camera.utils.BarCodeScannerResult;

import kotlin.jvm.functions.Function1;

public final class CameraCallbackAdapter implements Function1 {
    /**
     * The argument given to invoke must match this kind, or the cast throws ClassCastException
     * before the view is reached.
     */
    public final int kind;
    public final ExpoCameraView view;
    public CameraCallbackAdapter(ExpoCameraView expoCameraView, int kind) {
        this.kind = kind;
        this.view = expoCameraView;
    }

    // kind 0 forwards camera frames, any other kind forwards barcode results
    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return ExpoCameraView.updateFrameSize(this.view, (CameraFrame) obj);
            default:
                return ExpoCameraView.sendBarcodeScanned(this.view, (BarCodeScannerResult) obj);
        }
    }
}
