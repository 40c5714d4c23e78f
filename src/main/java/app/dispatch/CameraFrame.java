/*
 * A frame the camera delivered for analysis, known here by its size in pixels.
 */
package app.dispatch;

public class CameraFrame {
    private final int width;
    private final int height;

    public CameraFrame(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
