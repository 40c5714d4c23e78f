// Stand-in for an encoded image: its bytes, readable until closed.
package diskcache;

import java.io.Closeable;

public class ImageBuffer implements Closeable {
    private final byte[] bytes;
    private volatile boolean closed;

    public ImageBuffer(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] bytes() {
        if (closed) {
            throw new IllegalStateException("Image is closed");
        }
        return bytes;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    // Closes the image if there is one.
    public static void closeSafely(ImageBuffer image) {
        if (image != null) {
            image.close();
        }
    }
}
