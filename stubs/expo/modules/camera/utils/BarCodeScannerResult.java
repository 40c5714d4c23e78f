// Stand-in for a barcode found in a camera frame: its format, its data and its bounds in frame pixels.
package expo.modules.camera.utils;

import android.graphics.Rect;

public final class BarCodeScannerResult {
    private final int type;
    private final String value;
    private final Rect bounds;

    public BarCodeScannerResult(int type, String value, Rect bounds) {
        this.type = type;
        this.value = value;
        this.bounds = bounds;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public Rect getBounds() {
        return bounds;
    }
}
