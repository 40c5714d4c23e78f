// Stand-in for a captured image that must be closed to free its buffer.
package imaging;

public class ImageHandle implements AutoCloseable {
    private volatile boolean closed;

    @Override
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
