/*
 * Exposes the remaining bytes of a ByteBuffer as an InputStream. Every read, skip and reset moves
 * the buffer's own position, so the buffer and the stream share a single cursor, and anything else
 * that moves the buffer also moves the stream.
 */
package util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ByteBufferInputStream extends InputStream {
    public final ByteBuffer buffer;
    /**
     * Holds -1 until mark is called, and reset throws while it is still -1; because the readLimit
     * is ignored, a mark stays valid however far reading goes.
     */
    public int markPosition = -1;

    public ByteBufferInputStream(ByteBuffer byteBuffer) {
        this.buffer = byteBuffer;
    }

    @Override // java.io.InputStream
    public final int available() {
        // Because all the data is already in memory, this count is exact.
        return this.buffer.remaining();
    }

    @Override // java.io.InputStream
    public final synchronized void mark(int readLimit) {
        this.markPosition = this.buffer.position();
    }

    @Override // java.io.InputStream
    public final boolean markSupported() {
        return true;
    }

    @Override // java.io.InputStream
    public final int read() {
        ByteBuffer byteBuffer = this.buffer;
        if (!byteBuffer.hasRemaining()) {
            return -1;
        }
        // Masking maps the byte to 0..255, so a byte such as (byte) 0xFF returns 255 instead of
        // -1, which would read as end of stream.
        return byteBuffer.get() & 255;
    }

    @Override // java.io.InputStream
    public final synchronized void reset() throws IOException {
        int position = this.markPosition;
        if (position != -1) {
            this.buffer.position(position);
        } else {
            throw new IOException("Cannot reset to unset mark position");
        }
    }

    @Override // java.io.InputStream
    public final long skip(long count) {
        ByteBuffer byteBuffer = this.buffer;
        if (!byteBuffer.hasRemaining()) {
            return -1L;
        }
        // Clamps to what remains, so with 10 bytes left, skip(25) advances the position by 10 and
        // returns 10.
        long min = Math.min(count, byteBuffer.remaining());
        byteBuffer.position((int) (byteBuffer.position() + min));
        return min;
    }

    @Override // java.io.InputStream
    public final int read(byte[] bytes, int offset, int length) {
        ByteBuffer byteBuffer = this.buffer;
        if (!byteBuffer.hasRemaining()) {
            return -1;
        }
        // Copies at most what remains, so length 8 with 3 bytes left copies 3 and returns 3.
        int min = Math.min(length, byteBuffer.remaining());
        byteBuffer.get(bytes, offset, min);
        return min;
    }
}
