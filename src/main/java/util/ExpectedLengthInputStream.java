/*
 * Wraps a stream that should yield a known number of bytes and counts every byte the read methods
 * return. It throws IOException when the wrapped stream reports end of stream before that many
 * bytes have arrived.
 */
package util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ExpectedLengthInputStream extends FilterInputStream {
    /**
     * A running total of delivered bytes, updated only through onBytesRead.
     */
    public int bytesRead;
    public final long expectedLength;

    public ExpectedLengthInputStream(InputStream inputStream, long expectedLength) {
        super(inputStream);
        this.expectedLength = expectedLength;
    }

    @Override // java.io.FilterInputStream, java.io.InputStream
    public final synchronized int available() throws IOException {
        // Reports the larger of the bytes still expected and what the wrapped stream offers:
        // expected 100, read 40 and 10 available gives 60.
        return (int) Math.max(this.expectedLength - this.bytesRead, this.in.available());
    }

    // A negative count marks the end of the stream, which fails if fewer bytes than expected were read.
    public final void onBytesRead(int count) throws IOException {
        if (count >= 0) {
            this.bytesRead += count;
            return;
        }
        long expected = this.expectedLength;
        long read = this.bytesRead;
        // For example, expected 10 with 7 read fails with "expected: 10, but read: 7"; reading
        // exactly or more than the expected count passes.
        if (expected - read > 0) {
            StringBuilder message = new StringBuilder("Failed to read all expected data, expected: ");
            message.append(expected);
            message.append(", but read: ");
            message.append(this.bytesRead);
            throw new IOException(message.toString());
        }
    }

    @Override // java.io.FilterInputStream, java.io.InputStream
    public final synchronized int read() throws IOException {
        int read = super.read();
        // A single-byte read counts as 1 and end of stream as -1, which matches the count
        // convention of onBytesRead.
        onBytesRead(read >= 0 ? 1 : -1);
        return read;
    }

    @Override // java.io.FilterInputStream, java.io.InputStream
    public final synchronized int read(byte[] bytes, int offset, int length) throws IOException {
        int read = super.read(bytes, offset, length);
        onBytesRead(read);
        return read;
    }

    @Override // java.io.FilterInputStream, java.io.InputStream
    public final int read(byte[] bytes) throws IOException {
        // Going through the three-argument read means these bytes are counted exactly once.
        return read(bytes, 0, bytes.length);
    }
}
