/*
 * Forwards every InputStream call to a ReusableInputStream delegate. When read or skip fails, the
 * IOException is stored in exception before it is rethrown, so the failure can still be inspected
 * after the call has returned. Failures from available, close, mark and reset are passed through
 * without being stored.
 */
package util;

import streams.ReusableInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;

public final class PooledInputStream extends InputStream {
    /**
     * A static ArrayDeque shared by every instance and created with initial capacity 0; this class
     * only creates it.
     */
    public static final ArrayDeque POOL;
    /**
     * Must be set before any method is called, because every method dereferences it.
     */
    public ReusableInputStream delegate;
    /**
     * Holds the most recent IOException from read or skip; nothing in this class clears it.
     */
    public IOException exception;

    static {
        // Triggers the initialization of CharTables.
        char[] chars = CharTables.chars;
        POOL = new ArrayDeque(0);
    }

    @Override // java.io.InputStream
    public final int available() {
        return this.delegate.available();
    }

    @Override // java.io.InputStream
    public final void close() throws IOException {
        this.delegate.close();
    }

    @Override // java.io.InputStream
    public final void mark(int readLimit) {
        this.delegate.mark(readLimit);
    }

    @Override // java.io.InputStream
    public final boolean markSupported() {
        // getClass throws NullPointerException when no delegate is set; otherwise mark support is
        // reported as true without asking the delegate.
        this.delegate.getClass();
        return true;
    }

    @Override // java.io.InputStream
    public final int read() throws IOException {
        try {
            return this.delegate.read();
        } catch (IOException e) {
            this.exception = e;
            throw e;
        }
    }

    /**
     * reset is the only method here that takes this object's lock.
     */
    @Override // java.io.InputStream
    public final synchronized void reset() {
        this.delegate.reset();
    }

    @Override // java.io.InputStream
    public final long skip(long count) throws IOException {
        try {
            return this.delegate.skip(count);
        } catch (IOException e) {
            this.exception = e;
            throw e;
        }
    }

    @Override // java.io.InputStream
    public final int read(byte[] bytes) throws IOException {
        try {
            return this.delegate.read(bytes);
        } catch (IOException e) {
            this.exception = e;
            throw e;
        }
    }

    @Override // java.io.InputStream
    public final int read(byte[] bytes, int offset, int length) throws IOException {
        try {
            return this.delegate.read(bytes, offset, length);
        } catch (IOException e) {
            this.exception = e;
            throw e;
        }
    }
}
