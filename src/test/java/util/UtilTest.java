/*
 * Tests small stream and collection helpers. A pooled stream records the last IOException its
 * delegate's read or skip threw. A limited stream takes its byte budget either from mark's
 * readlimit, which reset lifts, or from a fixed count that only shrinks. A map caches its hash
 * code and must match a plain SimpleArrayMap after each mutator. The last test checks
 * Preconditions' exception messages.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import androidx.collection.SimpleArrayMap;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.junit.Test;
import streams.ReusableInputStream;

public class UtilTest {
    /**
     * Each byte equals its offset, so a value read back shows the stream position.
     */
    static final byte[] DATA = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    @Test
    public void pooledStreamKeepsLastReadOrSkipFailure() throws IOException {
        IOException readFailure = new IOException("read");
        IOException skipFailure = new IOException("skip");
        // The counter is an array so the anonymous stream can change it: the first read returns 42
        // and each later read throws.
        int[] calls = {0};
        PooledInputStream pooled = new PooledInputStream();
        pooled.delegate = new ReusableInputStream(new InputStream() {
            @Override
            public int read() throws IOException {
                if (calls[0]++ > 0) {
                    throw readFailure;
                }
                return 42;
            }

            @Override
            public long skip(long n) throws IOException {
                throw skipFailure;
            }
        });
        assertEquals(42, pooled.read());
        // A successful read leaves no exception recorded.
        assertEquals(null, pooled.exception);
        assertSame(readFailure, assertThrows(IOException.class, pooled::read));
        assertSame(readFailure, pooled.exception);
        assertSame(skipFailure, assertThrows(IOException.class, () -> pooled.skip(3)));
        // The skip failure replaces the earlier read failure, so only the latest failure is kept.
        assertSame(skipFailure, pooled.exception);
        assertThrows(IOException.class, () -> pooled.read(new byte[4], 0, 4));
        // The bulk read fails with the read failure, which replaces the skip failure again.
        assertSame(readFailure, pooled.exception);
    }

    @Test
    public void markBudgetLimitsUntilReset() throws IOException {
        PooledInputStream pooled = new PooledInputStream();
        pooled.delegate = new ReusableInputStream(new ByteArrayInputStream(DATA));
        LimitedInputStream in = new LimitedInputStream(pooled);
        // Built without a count, the stream reports all 10 bytes until a mark sets a budget.
        assertEquals(10, in.available());
        assertEquals(0, in.read());
        // Byte 0 is already consumed, so a budget of 3 covers bytes 1 to 3, which is why buf[2] is
        // 3.
        in.mark(3);
        assertEquals(3, in.available());
        byte[] buf = new byte[8];
        assertEquals(3, in.read(buf, 0, 8));
        assertEquals(3, buf[2]);
        // Once the budget is spent, reads give -1 and skip gives 0, although the data goes on.
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(buf, 0, 8));
        assertEquals(0, in.skip(5));
        in.reset();
        // Reset returns to offset 1 and lifts the budget: 10 - 1 = 9 bytes available.
        assertEquals(9, in.available());
        assertEquals(1, in.read());
        in.mark(4);
        // The mark at offset 2 caps the skip of 10 at 4.
        assertEquals(4, in.skip(10));
        assertEquals(0, in.available());
        assertEquals(-1, in.read());
        in.reset();
        // Reset goes back to offset 2 with no budget, so the skip is clamped to the 8 bytes that
        // are left.
        assertEquals(8, in.skip(100));
    }

    @Test
    public void fixedBudgetOnlyShrinks() throws IOException {
        // With a fixed budget of 5, only bytes 0 to 4 are reachable.
        LimitedInputStream in = new LimitedInputStream(new ByteArrayInputStream(DATA), 5);
        assertEquals(5, in.available());
        assertEquals(0, in.read());
        // The large readlimit does not raise the 4 bytes left of the fixed budget.
        in.mark(100);
        assertEquals(2, in.skip(2));
        byte[] buf = new byte[8];
        // Bytes 1 and 2 were skipped, so this read gets bytes 3 and 4, and buf[1] is 4.
        assertEquals(2, in.read(buf, 0, 8));
        assertEquals(4, buf[1]);
        assertEquals(0, in.available());
        assertEquals(-1, in.read());
        assertEquals(0, in.skip(3));
        in.reset();
        // Reset does not restore a fixed budget, so the stream stays at its end.
        assertEquals(-1, in.read(buf, 0, 8));
        assertEquals(-1, new LimitedInputStream(new ByteArrayInputStream(DATA), 0).read());
    }

    /**
     * Arguments alternate key and value, so the count must be even; the result is the hash of a
     * plain map holding the same pairs.
     */
    static int hashOf(Object... keysAndValues) {
        SimpleArrayMap map = new SimpleArrayMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map.hashCode();
    }

    @Test
    public void hashCachingMapRecomputesAfterEachMutator() {
        HashCachingArrayMap map = new HashCachingArrayMap();
        map.put("a", 1);
        assertEquals(hashOf("a", 1), map.hashCode());
        // The hashCode call has just stored its result in the cache field.
        assertEquals(hashOf("a", 1), map.cachedHashCode);
        map.put("b", 2);
        assertEquals(hashOf("a", 1, "b", 2), map.hashCode());
        map.setValueAt(map.indexOfKey("a"), 7);
        assertEquals(hashOf("a", 7, "b", 2), map.hashCode());
        map.removeAt(map.indexOfKey("b"));
        assertEquals(hashOf("a", 7), map.hashCode());
        SimpleArrayMap more = new SimpleArrayMap();
        more.put("c", 3);
        map.putAll(more);
        assertEquals(hashOf("a", 7, "c", 3), map.hashCode());
        map.clear();
        // After clear the cache holds 0, which is also the hash of an empty map.
        assertEquals(0, map.cachedHashCode);
        assertEquals(0, map.hashCode());
    }

    @Test
    public void preconditionsThrowWithMessages() {
        // A true condition and a non-null value pass without throwing.
        Preconditions.checkArgument("unused", true);
        Preconditions.checkNotNull("x", "unused");
        assertEquals("bad", assertThrows(IllegalArgumentException.class,
                () -> Preconditions.checkArgument("bad", false)).getMessage());
        // requireNonNull takes no message and uses a fixed one, while the other two checks throw
        // with the caller's text.
        assertEquals("Argument must not be null", assertThrows(NullPointerException.class,
                () -> Preconditions.requireNonNull(null)).getMessage());
        assertEquals("missing", assertThrows(NullPointerException.class,
                () -> Preconditions.checkNotNull(null, "missing")).getMessage());
    }
}
