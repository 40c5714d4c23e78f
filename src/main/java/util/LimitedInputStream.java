/*
 * A FilterInputStream that caps how many bytes may be read or skipped, in one of two modes fixed
 * by the constructor. Mode 0 wraps a PooledInputStream and is capped only between mark and reset,
 * where mark sets the budget to its read limit and reset lifts it again. Mode 1 wraps a
 * ByteArrayInputStream with a fixed budget that only ever shrinks. clampToRemaining and consume
 * serve mode 0, while mode 1 does its arithmetic inline.
 */
package util;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

public final class LimitedInputStream extends FilterInputStream {
    // 0: limited to the read limit of the last mark(), 1: limited to a fixed number of bytes
    public final int kind;
    // Integer.MIN_VALUE means no limit is set
    public int remaining;

    public LimitedInputStream(PooledInputStream pooledInputStream) {
        super(pooledInputStream);
        this.kind = 0;
        this.remaining = Integer.MIN_VALUE;
    }

    @Override // java.io.FilterInputStream, java.io.InputStream
    public final int available() throws IOException {
        switch (this.kind) {
            case 0:
                int limit = this.remaining;
                if (limit == Integer.MIN_VALUE) {
                    return super.available();
                }
                // A budget of 3 with 10 bytes available upstream reports 3.
                return Math.min(limit, super.available());
            default:
                return Math.min(super.available(), this.remaining);
        }
    }

    // Returns -1 when nothing may be read any more.
    public long clampToRemaining(long count) {
        int limit = this.remaining;
        if (limit == 0) {
            return -1L;
        }
        // A budget of 5 with a count of 8 gives 5, and with no budget set the 8 passes through
        // unchanged.
        return (limit != Integer.MIN_VALUE && count > limit) ? limit : count;
    }

    /**
     * Subtracts what was actually read or skipped; a -1 end-of-stream result and the no-limit
     * state both leave the budget alone.
     */
    public void consume(long count) {
        int limit = this.remaining;
        if (limit == Integer.MIN_VALUE || count == -1) {
            return;
        }
        this.remaining = (int) (limit - count);
    }

    @Override // java.io.FilterInputStream, java.io.InputStream
    public void mark(int readLimit) {
        switch (this.kind) {
            case 0:
                // Both updates happen under the lock, so a concurrent reset cannot slip in between
                // them.
                synchronized (this) {
                    super.mark(readLimit);
                    this.remaining = readLimit;
                }
                return;
            default:
                // Mode 1 passes mark through without recording the budget, so bytes re-read after
                // reset still count against it.
                super.mark(readLimit);
                return;
        }
    }

    @Override // java.io.FilterInputStream, java.io.InputStream
    public final int read() throws IOException {
        switch (this.kind) {
            case 0: {
                int result;
                if (clampToRemaining(1L) == -1L) {
                    result = -1;
                } else {
                    result = super.read();
                    consume(1L);
                }
                return result;
            }
            default: {
                int result;
                // Once the fixed budget reaches 0, this returns -1 without touching the wrapped
                // stream; a -1 from upstream leaves the budget unchanged.
                if (this.remaining <= 0) {
                    result = -1;
                } else {
                    result = super.read();
                    if (result >= 0) {
                        this.remaining--;
                    }
                }
                return result;
            }
        }
    }

    @Override // java.io.FilterInputStream, java.io.InputStream
    public void reset() throws IOException {
        switch (this.kind) {
            case 0:
                synchronized (this) {
                    super.reset();
                    // After rewinding, lifting the limit lets the caller read freely until the
                    // next mark.
                    this.remaining = Integer.MIN_VALUE;
                }
                return;
            default:
                super.reset();
                return;
        }
    }

    @Override // java.io.FilterInputStream, java.io.InputStream
    public final long skip(long count) throws IOException {
        switch (this.kind) {
            case 0: {
                long allowed = clampToRemaining(count);
                long skipped;
                if (allowed == -1L) {
                    // An exhausted budget reports 0 bytes skipped rather than -1.
                    skipped = 0L;
                } else {
                    skipped = super.skip(allowed);
                    consume(skipped);
                }
                return skipped;
            }
            default: {
                // With 4 bytes left in the budget, skip(10) asks upstream for 4 and deducts only
                // what was really skipped.
                long skipped = super.skip(Math.min(count, this.remaining));
                if (skipped >= 0L) {
                    this.remaining = (int) (this.remaining - skipped);
                }
                return skipped;
            }
        }
    }

    /**
     * The length becomes the fixed budget, and 0 or less makes every read return -1 at once.
     */
    public LimitedInputStream(ByteArrayInputStream byteArrayInputStream, int length) {
        super(byteArrayInputStream);
        this.kind = 1;
        this.remaining = length;
    }

    @Override // java.io.FilterInputStream, java.io.InputStream
    public final int read(byte[] bytes, int offset, int length) throws IOException {
        switch (this.kind) {
            case 0: {
                // After mark(5), read(buf, 0, 8) asks upstream for only 5 bytes; if all 5 arrive,
                // the budget reaches 0 and later reads return -1 until reset.
                int allowed = (int) clampToRemaining(length);
                int read = -1;
                if (allowed != -1) {
                    read = super.read(bytes, offset, allowed);
                    consume(read);
                }
                return read;
            }
            default: {
                int limit = this.remaining;
                int read;
                if (limit <= 0) {
                    read = -1;
                } else {
                    // The request is shrunk to the budget, so the caller's buffer is never filled
                    // past it.
                    read = super.read(bytes, offset, Math.min(length, limit));
                    if (read >= 0) {
                        this.remaining -= read;
                    }
                }
                return read;
            }
        }
    }
}
