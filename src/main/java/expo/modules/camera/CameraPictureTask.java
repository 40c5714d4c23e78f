/*
 * A Runnable that calls one of two static methods of ExpoCameraView$takePicture$1 with the view,
 * so one class can be posted as either task.
 */
package expo.modules.camera;

public final class CameraPictureTask implements Runnable {
    /**
     * 0 selects the first branch in run; every other value selects the second.
     */
    public final int kind;
    public final ExpoCameraView view;
    public CameraPictureTask(ExpoCameraView expoCameraView, int kind) {
        this.kind = kind;
        this.view = expoCameraView;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ExpoCameraView$takePicture$1.hidePreview(this.view);
                break;
            default:
                ExpoCameraView$takePicture$1.showPreview(this.view);
                break;
        }
    }
}
