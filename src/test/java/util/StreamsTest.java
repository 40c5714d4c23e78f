/*
 * Tests two stream wrappers. One counts the bytes it delivers against an expected length and
 * throws an IOException when the source ends short of that length. The other reads, skips, marks
 * and resets by moving the position of the ByteBuffer it wraps.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import org.junit.Test;

public class StreamsTest {

    @Test
    public void expectedLengthCountsDeliveredBytesAndFailsOnShortStream() throws IOException {
        ExpectedLengthInputStream full = new ExpectedLengthInputStream(new ByteArrayInputStream(new byte[5]), 5);
        // Four bulk bytes plus one single byte, whose value is 0, make 5, the expected length, so
        // end of stream gives -1 with no error.
        assertEquals(4, full.read(new byte[4]));
        assertEquals(0, full.read());
        assertEquals(5, full.bytesRead);
        assertEquals(-1, full.read());

        ExpectedLengthInputStream shortStream = new ExpectedLengthInputStream(new ByteArrayInputStream(new byte[7]), 10);
        assertEquals(7, shortStream.read(new byte[16]));
        // The source is already empty here, so the 3 comes from the expected 10 minus the 7 read.
        assertEquals(3, shortStream.available());
        IOException e = assertThrows(IOException.class, () -> shortStream.read(new byte[16]));
        assertEquals("Failed to read all expected data, expected: 10, but read: 7", e.getMessage());
    }

    @Test
    public void byteBufferStreamMovesTheBufferPosition() throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(new byte[] {1, (byte) 0xFF, 3, 4, 5});
        ByteBufferInputStream in = new ByteBufferInputStream(buffer);
        // There is no mark yet, so reset has nowhere to return to and throws.
        assertThrows(IOException.class, in::reset);
        assertEquals(1, in.read());
        in.mark(0);
        // The byte 0xFF comes back unsigned as 255, not as -1.
        assertEquals(255, in.read());
        assertEquals(2, in.skip(2));
        assertEquals(4, buffer.position());
        // Reset returns the buffer to the marked position 1, which undoes the read and the skip
        // that moved it to 4.
        in.reset();
        assertEquals(1, buffer.position());
        byte[] out = new byte[8];
        // From position 1 of a 5-byte buffer only 4 bytes remain, so the 8-byte request returns 4;
        // after that both read and skip give -1.
        assertEquals(4, in.read(out, 0, 8));
        assertEquals(-1, in.read(out, 0, 8));
        assertEquals(-1, in.skip(1));
    }
}
